package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the card library's card header (stubs/cardslib): a title and the layout it is drawn
 * from; a(View) fills the inflated layout.
 */
public class i {

    public String A;
    public final Context context;
    public final int layoutId;

    public i(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void a(View view) {
    }
}
