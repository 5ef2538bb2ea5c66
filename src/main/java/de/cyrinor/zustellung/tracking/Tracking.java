/*
 * Holds one day's time-tracking record: date, delivery area, absence kind, comment, option bits
 * and a list of named time-of-day fields. It derives validity and time sums from that record. Time
 * fields live in mTimeElements and are created lazily: getTime inserts an entry for any missing
 * field, and setTime checks a value against its neighbours in the TimeFields order before storing
 * it. The absence kind decides which fields are required, which ones refactor clears, and which
 * formula account uses. The static attendance, break and working time helpers feed every time sum.
 */
package de.cyrinor.zustellung.tracking;

import android.util.Log;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.time.TTimeOfDay;

import java.util.ArrayList;

public class Tracking {

	final private static String DTAG = "zu_Tracking";
	/**
	 * Bit flag kept in mOptions. When it is set on a rest day, the day counts as worked: times
	 * become required, refactor keeps them, and account credits them.
	 */
	final public static int TRACKINGOPT_AdditionalEffort = 1;

	private int	mOptions;
	private final TDate mDate				= new TDate();
	final private DeliveryArea 	mDeliveryArea		= new DeliveryArea();
	private final Absences		mAbsences			= new Absences();
	private String				mComment;
	private Absences.ABSENCES	mAbsence;
	/**
	 * Holds one entry per TimeFields value, because setTime and getTime both search before adding
	 * and set(Tracking) copies such a list.
	 */
	private ArrayList<TimeElement> mTimeElements;

	/**
	 * Pairs a field kind with its own TTimeOfDay. getTime returns a new TTimeOfDay built from it,
	 * and setTime writes into the held object through set.
	 */
	private static class TimeElement {
		private final TTimeOfDay time = new TTimeOfDay();
		private final TimeFields kind;
		
		public TimeElement(TimeFields kind, TTimeOfDay time) {
			this.kind = kind;
			this.time.set(time);
		}
		TimeFields getKind() { return this.kind; }
		TTimeOfDay getTime() { return new TTimeOfDay(this.time); }
		void setTime(TTimeOfDay time) { this.time.set(time); }
	}
	
	/**
	 * predecessor and successor chain TDBegin, TZBegin, TZEnd and TDEnd in that order, with
	 * TPBegin to TPEnd as a separate pair. companion maps each begin to its end and back.
	 */
	public enum TimeFields { 
		  TPBegin 
		, TDBegin 
		, TZBegin 
		, TZEnd 
		, TDEnd 
		, TPEnd; 

		static TimeFields companion(TimeFields timefield) {
			TimeFields result = null;
			switch (timefield) {
				case TPBegin:
					result = TPEnd;
					break;
				case TDBegin:
					result = TDEnd;
					break;
				case TZBegin:
					result = TZEnd;
					break;
				case TZEnd:
					result = TZBegin;
					break;
				case TDEnd:
					result = TDBegin;
					break;
				case TPEnd:
					result = TPBegin;
					break;
			}
			return result;
		}

		/**
		 * Returns null for TPBegin and TDBegin, the first fields of their chains, which check
		 * reads as no lower bound.
		 */
		static TimeFields predecessor(TimeFields timefield) {
			TimeFields result = null;
			switch (timefield) {
				case TZBegin:
					result = TDBegin;
					break;
				case TZEnd:
					result = TZBegin;
					break;
				case TDEnd:
					result = TZEnd;
					break;
				case TPEnd:
					result = TPBegin;
					break;
			}
			return result;
		}

		/**
		 * Returns null for TDEnd and TPEnd, so those fields get no upper bound in check.
		 */
		static TimeFields successor(TimeFields timefield) {
			TimeFields result = null;
			switch (timefield) {
				case TPBegin:
					result = TPEnd;
					break;
				case TDBegin:
					result = TZBegin;
					break;
				case TZBegin:
					result = TZEnd;
					break;
				case TZEnd:
					result = TDEnd;
					break;
			}
			return result;
		}
	}

	public Tracking() {
		this.mTimeElements = new ArrayList<TimeElement>();
		this.mAbsence = Absences.ABSENCES.TTAbsenceNone;
		this.mComment = "";
		this.mOptions = 0;
	}

	/**
	 * ORs the bits in, so options set earlier stay set. set(Tracking) is where the whole mask is
	 * replaced.
	 */
	public void setOptions(int options) {
		this.mOptions |= options;
	}

	public void clearOption(int options) {
		this.mOptions &= ~options;
	}

	/**
	 * True only when every bit of option is set, so a combined mask needs all of its bits.
	 */
	public boolean checkOption(int option)  {
		return (this.mOptions & option) == option;
	}

	public int getOptions(){
		return this.mOptions;
	}

	public TDate getDate() {
		return new TDate(mDate);
	}

	public void setDate(TDate date) {
		this.mDate.set(date);
	}

	public DeliveryArea getDeliveryArea() {
		return new DeliveryArea(this.mDeliveryArea);
	}

	public void setDeliveryArea(DeliveryArea deliveryarea) {
		this.mDeliveryArea.set(deliveryarea);
	}

	/**
	 * Overload with no argument empties the area. refactor uses it to drop the area for absences
	 * that carry none.
	 */
	public void setDeliveryArea() {
		this.mDeliveryArea.clear();
	}

	public String getComment() {

		return this.mComment;
	}

	public void setComment(String text) {
		this.mComment = text;
	}

	public Absences.ABSENCES getAbsence() {
		return this.mAbsence;
	}

	/**
	 * Maps an integer key to an absence through mAbsences.
	 */
	public void setAbsence(int key) {
		this.mAbsence = this.mAbsences.get(key);
	}

	public void setAbsence(Absences.ABSENCES absence) {
		this.mAbsence = absence;
	}

	/**
	 * Copies every part of source. The time list becomes a fresh list of fresh elements from
	 * getTimeElements, so later setTime calls on either record do not reach the other. A null
	 * source leaves this record unchanged.
	 */
	public void set(Tracking source) {
		if (source != null) {
			setDate(source.getDate());
			setDeliveryArea(source.getDeliveryArea());
			setAbsence(source.getAbsence());
			setComment(source.getComment());
			this.mTimeElements = source.getTimeElements();
			this.mOptions = source.getOptions();
		}
	}

	/**
	 * Any invalid value passes, so refactor can clear fields in any order. A valid value fails
	 * when it is earlier than a valid predecessor or later than a valid successor; for example,
	 * TZEnd 11:00 against TZBegin 12:00 fails. Neighbours that are invalid impose no bound.
	 * Reading the neighbours through getTime adds entries for them if they are missing.
	 */
	private boolean check(TimeFields timefield, TTimeOfDay value) {
		boolean result = true;
		if ( value.isValid() ) {
			result = true;
			// first check time before
			TimeFields timebf = TimeFields.predecessor(timefield);
			if ( timebf != null) {
				if (getTime(timebf).isValid() && value.isEarlier(getTime(timebf))) {
					result = false;
				}
			}
			// last check time after
			TimeFields timeaf = TimeFields.successor(timefield);
			if ( timeaf != null ) {
				if (getTime(timeaf).isValid() && value.isLater(getTime(timeaf))) {
					result = false;
				}
			}
		}
		return result;
	}

	/*
	 *  Returns false in case the time was adjusted internally to avoid unexpected time intersections,
	 *  or in case no time field was given.
	 */
	public boolean setTime(TimeFields timefield, TTimeOfDay value) {
		boolean result = false;
		if ( timefield != null ) {
			if ( !isValid(timefield, value) ) {
				// The caller's value object is overwritten in place with the stored time. The
				// caller therefore sees the last accepted time, or the default entry that getTime
				// creates.
				value.set(getTime(timefield)); //Adjust rejected time
				return false; //Indicate rejected time
			}
			boolean present = false;
			// Updates the existing entry of this kind, or else appends one, keeping a single entry
			// per field.
			for (TimeElement element : this.mTimeElements) {
				if ( element.getKind() == timefield) {
					element.setTime(value);
					present = true;
					break;
				}
			}
			if (!present) {
				this.mTimeElements.add(new TimeElement(timefield, value));
			}
			result = true;
		}
		return result;
	}

	/**
	 * For a missing field, an entry is stored with result.set() as its time, and that time is
	 * returned. Reading a field therefore grows mTimeElements as a side effect.
	 */
	public TTimeOfDay getTime(TimeFields timefield) {
		TTimeOfDay result = null;
		if (timefield != null) {
			boolean present = false;
			for (TimeElement element : this.mTimeElements) {
				if (element.getKind() == timefield) {
					result = element.getTime();
					present = true;
					break;
				}
			}
			if (!present) {
				result = new TTimeOfDay();
				result.set();
				this.mTimeElements.add(new TimeElement(timefield, result));
			}
		}
		return new TTimeOfDay(result);
	}
		
	private ArrayList<TimeElement> getTimeElements() {
		ArrayList<TimeElement> result = new ArrayList<TimeElement>();
		for (TimeElement element : this.mTimeElements) {
			result.add(new TimeElement(element.getKind(), element.getTime()));
		}
		return result;
	}

	/**
	 * Whether the day needs any tracking data. The listed absences do, a rest day needs it only
	 * with the additional-effort option, and every other absence does not.
	 */
	public boolean required() {
		boolean result = true;
		switch (getAbsence()) {
			case TTAbsenceNone:
			case TTAbsenceTimeAccount:
			case TTAbsenceReliefTime:
			case TTAbsenceIllness:
			case TTAbsenceVacation:
			case TTAbsenceHoliday:
			case TTAbsenceSpecialLeave:
			case TTAbsenceOvertime:
				break;
			case TTAbsenceRestDay:
				result = checkOption(TRACKINGOPT_AdditionalEffort);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Per-field rule. No absence requires every field, and the paid absences listed require only
	 * TPBegin and TPEnd. Further education requires the TD and TP fields but not TZ. A rest day
	 * follows the option, and any other absence requires nothing.
	 */
	public boolean required(TimeFields timefield) {
		boolean result = true;
		switch (getAbsence()) {
			case TTAbsenceNone:
				break;
			case TTAbsenceTimeAccount:
			case TTAbsenceReliefTime:
			case TTAbsenceIllness:
			case TTAbsenceVacation:
			case TTAbsenceHoliday:
			case TTAbsenceSpecialLeave:
			case TTAbsenceOvertime:
				if (timefield == TimeFields.TPBegin || timefield == TimeFields.TPEnd) {
					break;
				}
				result = false;
				break;
			case TTAbsenceFurtherEducation:
				if (timefield == TimeFields.TDBegin || timefield == TimeFields.TDEnd || timefield == TimeFields.TPBegin || timefield == TimeFields.TPEnd) {
					break;
				}
				result = false;
				break;
			case TTAbsenceRestDay:
				result = checkOption(TRACKINGOPT_AdditionalEffort);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Clears the fields the current absence makes irrelevant by storing an invalid time, which
	 * check always accepts. TP fields stay for the paid absences, matching required(timefield).
	 * Further education keeps its times and loses only the area.
	 */
	public void refactor() {
		final TTimeOfDay value = new TTimeOfDay();
		value.invalid();
		switch (getAbsence()) {
			case TTAbsenceTimeAccount:
			case TTAbsenceReliefTime:
			case TTAbsenceIllness:
			case TTAbsenceVacation:
			case TTAbsenceHoliday:
			case TTAbsenceSpecialLeave:
			case TTAbsenceOvertime:
				setTime(TimeFields.TDBegin, value);
				setTime(TimeFields.TZBegin, value);
				setTime(TimeFields.TZEnd, value);
				setTime(TimeFields.TDEnd, value);
				break;
			case TTAbsenceFurtherEducation:
				// remove deliveryarea
				setDeliveryArea();
				break;
			case TTAbsenceRestDay:
				if (!checkOption(TRACKINGOPT_AdditionalEffort)) {
					setDeliveryArea();
					setTime(TimeFields.TPBegin, value);
					setTime(TimeFields.TDBegin, value);
					setTime(TimeFields.TZBegin, value);
					setTime(TimeFields.TZEnd, value);
					setTime(TimeFields.TDEnd, value);
					setTime(TimeFields.TPEnd, value);
				}
				break;
			case TTAbsenceSunday:
				setDeliveryArea();
				setTime(TimeFields.TPBegin, value);
				setTime(TimeFields.TDBegin, value);
				setTime(TimeFields.TZBegin, value);
				setTime(TimeFields.TZEnd, value);
				setTime(TimeFields.TDEnd, value);
				setTime(TimeFields.TPEnd, value);
				break;
		}
	}
		
	public boolean isValid() { return isValid(false); }
	/**
	 * With no absence, partial checks only what exists early in the day (area, TP fields,
	 * TDBegin), while the full check adds TDEnd and the TZ fields. On a rest day with the option,
	 * partial checks just the area. A Sunday entry is valid only on a Sunday date. Absences
	 * matched by no case stay valid, and each getTime call here may insert missing fields.
	 */
	public boolean isValid(boolean partial) {
		boolean result = true;
		switch (getAbsence()) {
			case TTAbsenceNone:
				if (partial) {
					result = (
						getDeliveryArea().isValid() 
						&& getTime(TimeFields.TPBegin).isValid()
						&& getTime(TimeFields.TPEnd).isValid() 
						&& getTime(TimeFields.TDBegin).isValid() 
					);
				}
				else {
					result = (
						getTime(TimeFields.TDBegin).isValid() 
						&& getTime(TimeFields.TDEnd).isValid() 
						&& getTime(TimeFields.TPBegin).isValid() 
						&& getTime(TimeFields.TPEnd).isValid() 
						&& getTime(TimeFields.TZBegin).isValid() 
						&& getTime(TimeFields.TZEnd).isValid() 
						&& getDeliveryArea().isValid());
				}
				break;

			case TTAbsenceFurtherEducation:
				result = (
					getTime(TimeFields.TDBegin).isValid() 
					&& getTime(TimeFields.TDEnd).isValid() 
				);
				break;
			case TTAbsenceSunday:
				result = getDate().isSunday();
				break;
			case TTAbsenceRestDay:
				if (checkOption(TRACKINGOPT_AdditionalEffort)) {
					if (partial) {
						result = getDeliveryArea().isValid();
					}
					else {
						result = (
							getTime(TimeFields.TDBegin).isValid() 
							&& getTime(TimeFields.TDEnd).isValid() 
							&& getTime(TimeFields.TPBegin).isValid() 
							&& getTime(TimeFields.TPEnd).isValid() 
							&& getTime(TimeFields.TZBegin).isValid() 
							&& getTime(TimeFields.TZEnd).isValid() 
							&& getDeliveryArea().isValid());
					}
				}
				break;
			default:
				// only the absences with ordinal 4, 6, 8 or 10 need planned times and a delivery area
				switch (getAbsence().ordinal()) {
					case 4:
					case 6:
					case 8:
					case 10:
						result = (
							getTime(TimeFields.TPBegin).isValid() 
							&& getTime(TimeFields.TPEnd).isValid() 
							&& getDeliveryArea().isValid());
						break;
				}
				break;
		}
		return result;
	}

	boolean isValid(TimeFields timefield, TTimeOfDay value) {
		return check(timefield,value);
	}

	/**
	 * Busy means the record is incomplete yet partly filled for today's date, for example a
	 * started shift with no TDEnd yet.
	 */
	public boolean isBusy() {
		boolean result = false;
		if (!isValid()) {
			TDate today = new TDate();
			today.setToToday();
			if (getDate().same(today) && isValid(true)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Span from begin to end; for example, 06:00 to 14:30 gives 8:30. If either time is invalid,
	 * or end is not later than begin (as in a span past midnight), the freshly constructed TTime
	 * is returned.
	 */
	public static TTime attendanceTime(TTimeOfDay begin, TTimeOfDay end) {
		TTime result = new TTime();
		if (begin.isValid() && end.isValid()) {
			if (end.isLater(begin)) {
				result = new TTime(end);
				result.sub(begin);
			}
		}
		return result;
	}

	/**
	 * Break by length. More than 6:00 gives 0:30 and more than 9:30 gives 0:45. Anything up to
	 * 6:00, or a negative time, gives the fresh TTime. For example, exactly 9:30 gives 0:30 and
	 * 9:31 gives 0:45.
	 */
	public static TTime breakTime(TTime time) {
		TTime result = new TTime();

		if (!time.isNegative()) {
			int comparison = time.compare(6, 0);
			if (comparison > 0) {
				comparison = time.compare(9,30);
				if (comparison>0) {
					result.set(0,45);
				}
				else {
					result.set(0,30);
				}
			}
		}
		return result;
	}

	/**
	 * Attendance minus its break, so 8:00 becomes 7:30. Negative attendance yields the fresh
	 * TTime.
	 */
	public static TTime workingTime(final TTime attendance) {
		TTime result = new TTime();
		if (!attendance.isNegative()) {
			result.set(attendance);
			result.sub(breakTime(attendance));
		}
		return result;
	}

	public static TTime workingTime(final TTimeOfDay begin, final TTimeOfDay end) {
		return workingTime(attendanceTime(begin, end));
	}

	public TTime planAttendanceTime() {
		return attendanceTime(getTime(TimeFields.TPBegin), getTime(TimeFields.TPEnd));
	}

	/**
	 * Deducts the fixed breakTime of the given attendance, with no lower bound from the plan.
	 */
	public TTime planWorkingTime(TTime attendance) {
		TTime result = new TTime();
		result.set(attendance);
		Log.d(DTAG, "workWorkingTime() breaktime = " + workBreakTime(attendance).getTimeString());
		result.sub(breakTime(attendance));
		return result;
	}

	/**
	 * Actual attendance counts from TPBegin at the earliest, so time before the planned begin
	 * earns nothing. For example, TDBegin 05:40, TPBegin 06:00 and TDEnd 14:00 give 8:00.
	 */
	public TTime workAttendanceTime() {
		TTimeOfDay begin = getTime(TimeFields.TDBegin);
		if (begin.isEarlier(getTime(TimeFields.TPBegin))) {
			begin.set(getTime(TimeFields.TPBegin));
		}

		TTime result = attendanceTime(begin, getTime(TimeFields.TDEnd));
		Log.d(DTAG, "workAttendanceTime() " + result.getTimeString());
		return result;
	}

	/**
	 * Same clamp to TPBegin, but measured to an end supplied by the caller instead of TDEnd.
	 */
	public TTime workAttendanceTime(TTimeOfDay end) {
		TTimeOfDay begin = getTime(TimeFields.TDBegin);
		if (begin.isEarlier(getTime(TimeFields.TPBegin))) {
			begin.set(getTime(TimeFields.TPBegin));
		}

		TTime result = attendanceTime(begin, end);
		Log.d(DTAG, "workAttendanceTime() dynamic " + result.getTimeString());
		return result;
	}

	public TTime workWorkingTime(TTime attendance) {
		TTime result = new TTime();
		result.set(attendance);
		Log.d(DTAG, "workWorkingTime() breaktime = " + workBreakTime(attendance).getTimeString());
		result.sub(workBreakTime(attendance));
		return result;
	}

	/**
	 * Under 2:00 of attendance, no break is deducted. Otherwise the break is the larger of the
	 * break for the actual attendance and the break for the planned attendance. For example, with
	 * a plan of 06:00–14:00 (0:30 break) and 5:00 attended, 0:00 is raised to 0:30.
	 */
	public TTime workBreakTime(TTime attendance) {
		TTime result = new TTime();

		int comparison = attendance.compare(2, 0);
		if (comparison < 0) {
			result.set(0, 0);
		} else {
			result.set(breakTime(attendance));

			comparison = result.compare(breakTime(planAttendanceTime()));
			if (comparison < 0) {
				result.set(breakTime(planAttendanceTime()));
			}
		}
		return result;
	}

	/**
	 * Settles the day against the stored TDEnd.
	 */
	public TTime account(Roster roster) {
		return account(roster, getTime(TimeFields.TDEnd));
	}

	/**
	 * Day balance. No absence gives actual minus planned working time, and a time-account day is
	 * debited the roster's working time for that weekday. A rest day with the option is credited.
	 * Every other absence, or a null roster, gives the fresh TTime.
	 */
	public TTime account(Roster roster, TTimeOfDay workEnd) {
		TTime result = new TTime();

		if (roster != null) {
			switch (getAbsence()) {
				case TTAbsenceNone:
					result.set(accountAbsenceNone(workEnd));
					break;
				case TTAbsenceTimeAccount:
					result.set(workingTime(attendanceTime(roster.getTime(getDate().dayOfWeek(), true), roster.getTime(getDate().dayOfWeek(), false))));
					result.negate();
					break;
				case TTAbsenceRestDay:
					if (checkOption(TRACKINGOPT_AdditionalEffort)) {
						result.set(accountAbsenceRestDay(roster, workEnd));
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Example: a plan of 06:00–14:00 is 8:00 minus 0:30, or 7:30. Actual 06:00–15:00 is 9:00 minus
	 * 0:30, or 8:30, so the result is +1:00. Both sides use breakTime, not workBreakTime.
	 */
	private TTime accountAbsenceNone(TTimeOfDay end) {
		TTime result = new TTime();
		TTime planTime = workingTime(attendanceTime(getTime(TimeFields.TPBegin), getTime(TimeFields.TPEnd)));
		TTimeOfDay begin = new TTimeOfDay(getTime(TimeFields.TDBegin));
		if (begin.isEarlier(getTime(TimeFields.TPBegin))) {
			begin.set(getTime(TimeFields.TPBegin));
		}
		TTime actTime = workingTime(attendanceTime(begin, end));
		Log.d(DTAG, "account(absence none) work " + actTime.getTimeString());

		result.set(actTime);
		result.sub(planTime);
		return result;
	}

	/**
	 * Credits actual working time plus the difference between planned and rostered working time.
	 * For example, with roster and plan both at 7:30 and 4:00 worked, the result is 4:00; a plan
	 * 0:30 longer than the roster would add 0:30.
	 */
	private TTime accountAbsenceRestDay(Roster roster, TTimeOfDay end) {
		TTime result = new TTime();
		TTime rosterTime = workingTime(attendanceTime(roster.getTime(getDate().dayOfWeek(), true),roster.getTime(getDate().dayOfWeek(), false)));
		TTime planTime = workingTime(attendanceTime(getTime(TimeFields.TPBegin), getTime(TimeFields.TPEnd)));
		TTime correctTime = new TTime(planTime);
		correctTime.sub(rosterTime);
		TTimeOfDay begin = new TTimeOfDay(getTime(TimeFields.TDBegin));
		if (begin.isEarlier(getTime(TimeFields.TPBegin))) {
			begin.set(getTime(TimeFields.TPBegin));
		}
		result.set(workingTime(attendanceTime(begin, end)));
		result.add(correctTime);
		return result;
	}
	
	/**
	 * Only a valid relief-time day yields its planned working time; every other case gives the
	 * fresh TTime.
	 */
	public TTime reliefTime() {
		TTime result = new TTime();
		if ((getAbsence() == Absences.ABSENCES.TTAbsenceReliefTime) && isValid()) {
			result.set(workingTime(attendanceTime(getTime(TimeFields.TPBegin), getTime(TimeFields.TPEnd))));
		}
		return result;
	}

	/**
	 * Planned working time for every listed absence, including none. Sunday and rest day, and any
	 * absence not listed, give the fresh TTime.
	 */
	public TTime dutyRosterTime() {
		TTime result = new TTime();
		TTimeOfDay end = new TTimeOfDay();
		end.setNow();
		TDate today = new TDate();
		if (!getDate().same(today)) {
			end.set(getTime(TimeFields.TDEnd));
		}
		switch (getAbsence()) {
			case TTAbsenceNone:
			case TTAbsenceTimeAccount:
			case TTAbsenceReliefTime:
			case TTAbsenceIllness:
			case TTAbsenceVacation:
			case TTAbsenceHoliday:
			case TTAbsenceSpecialLeave:
			case TTAbsenceOvertime:
			case TTAbsenceFurtherEducation:
				result.set(planWorkingTime(planAttendanceTime()));
				break;
			case TTAbsenceSunday:
			case TTAbsenceRestDay:
				break;
		}
		return result;
	}
}
