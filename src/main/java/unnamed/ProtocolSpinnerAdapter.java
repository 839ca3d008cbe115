package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

/**
 * Spinner adapter over labeled int values. The list order is the display order. getItem returns
 * the Integer value, not the SpinnerItem.
 */
public final class ProtocolSpinnerAdapter extends BaseAdapter {
   private final ArrayAdapter<SpinnerItem> adapter;

   public ProtocolSpinnerAdapter(Context context) {
      Resources resources = context.getResources();
      // Values are not sorted. Resource ids are used as they stand.
      SpinnerItem[] items = {new SpinnerItem(resources.getString(2131689551), 7), new SpinnerItem(resources.getString(2131689552), 15),
            new SpinnerItem(resources.getString(2131689550), 11), new SpinnerItem(resources.getString(2131689554), 16),
            new SpinnerItem(resources.getString(2131689553), 0)};
      this.adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
      this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   }

   /**
    * Returns 0 when the position is out of range or the item is null.
    */
   public final Integer getValue(int position) {
      try {
         SpinnerItem item = this.adapter.getItem(position);
         if (item != null) {
            return item.value;
         }
      } catch (Exception e) {
      }
      return 0;
   }

   // Falls back to the last position when no item has the given value.
   public final int getPosition(int value) {
      int position;
      for (position = 0; position < this.adapter.getCount(); position++) {
         try {
            SpinnerItem item = this.adapter.getItem(position);
            if (item != null && item.value == value) {
               break;
            }
         } catch (Exception e) {
         }
      }
      // With 5 items and an unknown value, the loop ends at 5 and 4 is returned, which is the
      // entry holding value 0. An empty adapter would return -1.
      return position == this.adapter.getCount() ? position - 1 : position;
   }

   @Override
   public final int getCount() {
      return this.adapter.getCount();
   }

   @Override
   public final View getDropDownView(int position, View view, ViewGroup parent) {
      return this.adapter.getDropDownView(position, view, parent);
   }

   @Override
   public final Object getItem(int position) {
      return getValue(position);
   }

   @Override
   public final long getItemId(int position) {
      return this.adapter.getItemId(position);
   }

   @Override
   public final int getItemViewType(int position) {
      return this.adapter.getItemViewType(position);
   }

   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      return this.adapter.getView(position, view, parent);
   }

   @Override
   public final int getViewTypeCount() {
      return this.adapter.getViewTypeCount();
   }

   public final class SpinnerItem {
      private String label;
      int value;

      public SpinnerItem(String label, int value) {
         this.label = label;
         this.value = value;
      }

      @Override
      public final String toString() {
         // ArrayAdapter shows this text in the spinner rows.
         return this.label;
      }
   }
}
