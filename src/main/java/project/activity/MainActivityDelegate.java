/*
 * Subclass of m in which every override calls the superclass method of the same signature, passes
 * its arguments unchanged and returns that result, so it behaves exactly as m does. Any per-method
 * change in behaviour would go into one of these overrides.
 */
package project.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import b.c.n.m;
import b.c.n.q;
import b.c.n.t;

import com.facebook.react.modules.core.f_2;

public class MainActivityDelegate extends m {
    /**
     * Both arguments go straight to the superclass constructor, and nothing is stored in this
     * class.
     */
    public MainActivityDelegate(Activity activity, String str) {
        super(activity, str);
    }

    @Override
    protected void a(Bundle bundle) {
        super.a(bundle);
    }

    @Override
    public boolean b(int i, KeyEvent keyEvent) {
        return super.b(i, keyEvent);
    }

    @Override
    public boolean c(int i, KeyEvent keyEvent) {
        return super.c(i, keyEvent);
    }

    @Override
    public String d() {
        return super.d();
    }

    @Override
    protected Activity e() {
        return super.e();
    }

    @Override
    public q f() {
        return super.f();
    }

    @Override
    protected t g() {
        return super.g();
    }

    @Override
    public boolean h() {
        return super.h();
    }

    @Override
    protected void i() {
        super.i();
    }

    @Override
    protected void j() {
        super.j();
    }

    @Override
    protected void k() {
        super.k();
    }

    /**
     * The overloads of a differ only in their parameters, and each one forwards to its own
     * superclass match, so changing one leaves the others as they are.
     */
    @Override
    protected void a(String str) {
        super.a(str);
    }

    @Override
    protected Context b() {
        return super.b();
    }

    @Override
    public void a(int i, int i2, Intent intent) {
        super.a(i, i2, intent);
    }

    @Override
    public boolean a(int i, KeyEvent keyEvent) {
        return super.a(i, keyEvent);
    }

    @Override
    public boolean a(Intent intent) {
        return super.a(intent);
    }

    @Override
    public void a(boolean flag) {
        super.a(flag);
    }

    /**
     * The listener is passed along as given, without wrapping or a null check.
     */
    @Override
    public void a(String[] strArr, int i, f_2 listener) {
        super.a(strArr, i, listener);
    }

    @Override
    public void a(int i, String[] strArr, int[] iArr) {
        super.a(i, strArr, iArr);
    }
}
