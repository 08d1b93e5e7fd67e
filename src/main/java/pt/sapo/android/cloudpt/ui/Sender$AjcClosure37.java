package pt.sapo.android.cloudpt.ui;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Sender$AjcClosure37 extends AroundClosure {
    public Sender$AjcClosure37(final Object[] state) {
        super(state);
    }
    
    @Override
    public Object run(final Object[] array) {
        final Object[] state = this.state;
        Sender.uploadText_aroundBody36((Sender)state[0], (String)state[1], (JoinPoint)state[2]);
        return null;
    }
}
