package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Sender$AjcClosure41 extends AroundClosure {
    public Sender$AjcClosure41(final Object[] state) {
        super(state);
    }
    
    @Override
    public Object run(final Object[] array) {
        final Object[] state = this.state;
        Sender.updateTitle_aroundBody40((Sender)array[0], (JoinPoint)state[1]);
        return null;
    }
}
