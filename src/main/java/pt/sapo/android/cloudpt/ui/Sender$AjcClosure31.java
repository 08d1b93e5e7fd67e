package pt.sapo.android.cloudpt.ui;

import android.view.View;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Sender$AjcClosure31 extends AroundClosure {
    public Sender$AjcClosure31(final Object[] state) {
        super(state);
    }
    
    @Override
    public Object run(final Object[] array) {
        final Object[] state = this.state;
        Sender.upload_aroundBody30((Sender)state[0], (View)state[1], (JoinPoint)state[2]);
        return null;
    }
}
