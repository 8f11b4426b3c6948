package it.gmariotti.cardslib.library.a;

import android.content.Context;

/**
 * Stand-in for the card library's card (stubs/cardslib): a card made for a context, built by w().
 */
public abstract class b_2 {

    protected final Context v;

    public b_2(Context context) {
        v = context;
    }

    public abstract void w();
}
