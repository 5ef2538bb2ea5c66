/*
 * Carries a time of day, an untyped user data value and a done flag between a calling fragment and
 * TimeSelectFragment through LiveData. Time setters read a copy through getTimeOfDay, change it
 * and store it back, so each update hands observers a new object.
 */
package de.cyrinor.zustellung.ui.timeselect;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.time.TTimeOfDay;

public class TimeSelectViewModel extends ViewModel
{
   private final MutableLiveData<TTimeOfDay> mTimeOfDay = new MutableLiveData<>();

   MutableLiveData<TTimeOfDay> timeOfDay()
   {
      return mTimeOfDay;
   }

   /** get copy of mutable time stamp
    *
    * @return copy of origin time stamp
    */
   public TTimeOfDay getTimeOfDay()
   {
      TTimeOfDay copiedTimeOfDay = new TTimeOfDay();
      TTimeOfDay originalTimeOfDay = mTimeOfDay.getValue();

      // With nothing stored yet, a default TTimeOfDay is created and kept, so a first read also
      // fills the LiveData and notifies observers.
      if (originalTimeOfDay == null)
      {
         originalTimeOfDay = new TTimeOfDay();
         timeOfDay().setValue(originalTimeOfDay);
      }
      copiedTimeOfDay.set(originalTimeOfDay);
      return copiedTimeOfDay;
   }

   public void setTimeOfDay(TTimeOfDay timeOfDay)
   {
      TTimeOfDay tempTimeOfDay = getTimeOfDay();

      tempTimeOfDay.set(timeOfDay);
      timeOfDay().setValue(tempTimeOfDay);
   }

   public void setTimeOfDay()
   {
      TTimeOfDay tempTimeOfDay = getTimeOfDay();

      tempTimeOfDay.invalid();
      timeOfDay().setValue(tempTimeOfDay);
   }

   void setTimeOfDay(int hour, int minute)
   {
      TTimeOfDay tempTimeOfDay = getTimeOfDay();

      tempTimeOfDay.set(hour, minute);
      timeOfDay().setValue(tempTimeOfDay);
   }

   //
   // store user data of type any type
   //
   private final MutableLiveData<Object> mUserData = new MutableLiveData<>();

   MutableLiveData<Object> userData()
   {
      return mUserData;
   }

   /**
    * Returns null until a caller has stored a value; the caller must cast it to the type it
    * stored.
    */
   public Object getUserData()
   {
      return userData().getValue();
   }

   public void setUserData(Object data)
   {
      userData().setValue(data);
   }

   //
   // flag to signal caller, if called dialog is ready or not
   //
   private final MutableLiveData<Boolean> mDone = new MutableLiveData<>();

   public MutableLiveData<Boolean> done()
   {
      return mDone;
   }

   /**
    * Reads and consumes the flag: a stored true returns true and leaves false, so the next call
    * returns false. A null value counts as false.
    */
   public boolean getDone()
   {
      Boolean vdone = done().getValue();

      if (vdone == null)
         vdone = false;
      done().setValue(false);
      return vdone;
   }

   void setDone(boolean b)
   {
      done().setValue(b);
   }
}
