/*
 * Saved view state that carries, besides the superclass state, a map of named Bundles so several
 * components can store extra state under their own keys. writeToParcel and the Parcel constructor
 * must agree on order: superclass state, entry count, the key array, then the Bundle array, with
 * the i-th key paired to the i-th Bundle. The CREATOR rebuilds instances through the
 * package-private constructor, with or without a class loader.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public final class ExtendableSavedState
  extends AbsSavedState
{
  public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator()
  {
    @Override
    public final Object createFromParcel(Parcel paramAnonymousParcel)
    {
      // The variant without a loader passes a null class loader on to the superclass.
      return new ExtendableSavedState(paramAnonymousParcel, null, (byte)0);
    }

    @Override
    public final Object createFromParcel(Parcel paramAnonymousParcel, ClassLoader paramAnonymousClassLoader)
    {
      return new ExtendableSavedState(paramAnonymousParcel, paramAnonymousClassLoader, (byte)0);
    }

    @Override
    public final Object[] newArray(int paramAnonymousInt)
    {
      return new ExtendableSavedState[paramAnonymousInt];
    }
  };
  /**
   * Keyed by caller-chosen names; putting an existing key replaces that Bundle.
   */
  public final SimpleArrayMap<String, Bundle> extras;

  public ExtendableSavedState(Parcelable paramParcelable)
  {
    super(paramParcelable);
    this.extras = new SimpleArrayMap<>();
  }

  private ExtendableSavedState(Parcel paramParcel, ClassLoader paramClassLoader)
  {
    super(paramParcel, paramClassLoader);
    // The count is read first so both arrays can be sized before their contents are read.
    int j = paramParcel.readInt();
    String[] arrayOfString = new String[j];
    paramParcel.readStringArray(arrayOfString);
    Bundle[] arrayOfBundle = new Bundle[j];
    paramParcel.readTypedArray(arrayOfBundle, Bundle.CREATOR);
    this.extras = new SimpleArrayMap<>(j);
    for (int i = 0; i < j; i++) {
      this.extras.put(arrayOfString[i], arrayOfBundle[i]);
    }
  }

  ExtendableSavedState(Parcel paramParcel, ClassLoader paramClassLoader, byte paramByte)
  {
    this(paramParcel, paramClassLoader);
  }

  @Override
  public final String toString()
  {
    return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.extras + "}";
  }

  @Override
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    super.writeToParcel(paramParcel, paramInt);
    // Keys and values are copied by index into parallel arrays, so position i in each array refers
    // to the same entry.
    int j = this.extras.size();
    paramParcel.writeInt(j);
    String[] arrayOfString = new String[j];
    Bundle[] arrayOfBundle = new Bundle[j];
    for (int i = 0; i < j; i++)
    {
      arrayOfString[i] = this.extras.keyAt(i);
      arrayOfBundle[i] = this.extras.valueAt(i);
    }
    paramParcel.writeStringArray(arrayOfString);
    paramParcel.writeTypedArray(arrayOfBundle, 0);
  }
}
