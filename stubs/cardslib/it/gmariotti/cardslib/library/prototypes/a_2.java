package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * Stand-in for the card library's card with a list (stubs/cardslib): w() sets the card up with b(),
 * then takes its header from a() and its rows from c(); each row is inflated from d() and filled by
 * a(c_2, View).
 */
public abstract class a_2 extends b_2 {

    public i header;
    public List<c_2> rows;

    public a_2(Context context) {
        super(context);
    }

    @Override
    public void w() {
        b();
        header = a();
        rows = c();
    }

    /** Both cards turn the library's empty view off; this stand-in draws none. */
    protected void a(boolean useEmptyView) {
    }

    protected abstract void b();

    protected abstract i a();

    protected abstract List<c_2> c();

    public abstract int d();

    public abstract View a(c_2 row, View convertView);

    /** A row object. */
    public interface c_2 {
    }

    /** Called when a row is tapped. */
    public interface d_2 {
        void a(c_2 row);
    }

    /** The base row of a card, with its click listener. */
    public static class a_3 implements c_2 {
        public d_2 listener;

        public a_3(b_2 card) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }
}
