/*
 * Draws a background drawable and an icon behind a RecyclerView item while it is being swiped with
 * ItemTouchHelper. The background fills exactly the strip between the item's edge and the swipe
 * offset, and the icon is centred vertically against the edge the item moves away from; the
 * superclass then draws the moved item. Subclasses still supply the movement flags and the onMove
 * and onSwiped handling that ItemTouchHelper.Callback requires.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeActionDecoration extends ItemTouchHelper.Callback {

    private Drawable backgroundDrawable;
    private Drawable iconDrawable;
    private int iconMargin;

    protected SwipeActionDecoration(Drawable backgroundDrawable, Drawable iconDrawable, float iconMarginDp) {
        this.backgroundDrawable = backgroundDrawable;
        this.iconDrawable = iconDrawable;
        // The margin is truncated to int and used as pixels, with no density scaling here.
        this.iconMargin = (int)iconMarginDp;
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        float dx, float dy, int swipeDirection, boolean isSwipeActivated) {
        View itemView = viewHolder.itemView;
        int position = viewHolder.getAdapterPosition();
        // An adapter position of -1 means the holder is not bound; such frames return before
        // super.onChildDraw.
        if (position == -1 || dx == 0)
            return;

        int itemViewLeft = itemView.getLeft();
        int itemViewRight = itemView.getRight();
        int itemViewTop = itemView.getTop();
        int itemViewBottom = itemView.getBottom();

        int swipeIconWidth = this.iconDrawable.getIntrinsicWidth();
        int swipeIconHeight = this.iconDrawable.getIntrinsicHeight();
        int swipeIconBottom, swipeIconTop, swipeIconLeft, swipeIconRight;

        // For an item spanning 100 to 200 with a 40 px icon, the icon's top is 130 and its bottom
        // is 170.
        swipeIconTop = itemViewTop + (itemViewBottom - itemViewTop - swipeIconHeight) / 2;
        swipeIconBottom = swipeIconTop + swipeIconHeight;

        if (dx < 0) { // swiping left/start
            swipeIconRight = itemViewRight - this.iconMargin;
            swipeIconLeft = itemViewRight - this.iconMargin - swipeIconWidth;
            // With right 1080, dx -300, margin 32 and an icon width of 48, the background spans
            // 780 to 1080 and the icon spans 1000 to 1048.
            this.backgroundDrawable.setBounds(itemViewRight + (int)dx, itemViewTop, itemViewRight, itemViewBottom);
        } else { // swiping to the right/end
            swipeIconLeft = itemViewLeft + this.iconMargin;
            swipeIconRight = itemViewLeft + this.iconMargin + swipeIconWidth;
            this.backgroundDrawable.setBounds(itemViewLeft, itemViewTop, itemViewLeft + (int)dx, itemViewBottom);
        }

        this.backgroundDrawable.draw(c);
        this.iconDrawable.setBounds(swipeIconLeft, swipeIconTop, swipeIconRight, swipeIconBottom);
        this.iconDrawable.draw(c);

        super.onChildDraw(c, recyclerView, viewHolder, dx, dy, swipeDirection, isSwipeActivated);
    }
}
