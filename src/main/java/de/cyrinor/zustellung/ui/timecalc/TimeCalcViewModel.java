/*
 * Holds the begin and end time of the time calculation in LiveData, scoped to the activity so the
 * values outlive the fragment's view. Both getters return a new object, and both setters start
 * from such a copy, change it and store it back, so callers never hold the stored instance.
 */
package de.cyrinor.zustellung.ui.timecalc;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.time.TTimeOfDay;

public class TimeCalcViewModel extends ViewModel
{
   private final MutableLiveData<TTimeOfDay> beginTime = new MutableLiveData<>();
   MutableLiveData<TTimeOfDay> beginTime()
   {
      return beginTime;
   }
   TTimeOfDay getBeginTime()
   {
      TTimeOfDay originalTimeOfDay = beginTime().getValue();
      TTimeOfDay clonedTimeOfDay;

      // On first read the LiveData holds null; storing an invalid time here gives later reads and
      // setters a defined value to copy.
      if (originalTimeOfDay == null)
      {
         originalTimeOfDay = new TTimeOfDay();
         originalTimeOfDay.invalid();
         beginTime().setValue(originalTimeOfDay);
      }
      clonedTimeOfDay = new TTimeOfDay(originalTimeOfDay);
      return clonedTimeOfDay;
   }
   void setBeginTime(TTimeOfDay timeOfDay)
   {
      TTimeOfDay tempTimeOfDay = getBeginTime();

      tempTimeOfDay.set(timeOfDay);
      beginTime().setValue(tempTimeOfDay);
   }
   /**
    * The no-argument form clears the begin time by storing an invalid copy; the fragment calls it
    * after adding an entry.
    */
   void setBeginTime()
   {
      TTimeOfDay tempTimeOfDay = getBeginTime();

      tempTimeOfDay.invalid();
      beginTime().setValue(tempTimeOfDay);
   }

   private final MutableLiveData<TTimeOfDay> endTime = new MutableLiveData<>();
   MutableLiveData<TTimeOfDay> endTime()
   {
      return endTime;
   }
   TTimeOfDay getEndTime()
   {
      TTimeOfDay originalTimeOfDay = endTime().getValue();
      TTimeOfDay clonedTimeOfDay;

      if (originalTimeOfDay == null)
      {
         originalTimeOfDay = new TTimeOfDay();
         originalTimeOfDay.invalid();
         endTime().setValue(originalTimeOfDay);
      }
      clonedTimeOfDay = new TTimeOfDay(originalTimeOfDay);
      return clonedTimeOfDay;
   }
   void setEndTime(TTimeOfDay timeOfDay)
   {
      TTimeOfDay tempTimeOfDay = getEndTime();

      tempTimeOfDay.set(timeOfDay);
      endTime().setValue(tempTimeOfDay);
   }
   void setEndTime()
   {
      TTimeOfDay tempTimeOfDay = getEndTime();

      tempTimeOfDay.invalid();
      endTime().setValue(tempTimeOfDay);
   }
}
