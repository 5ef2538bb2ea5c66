/*
 * Records one delivery day (its date, six times of day for roster, duty and delivery begin and
 * end, an absence type, a comment and a delivery area) and derives attendance, break, working time
 * and time-account balances from them. The static any* helpers turn a begin/end pair into
 * attendance, break and working time. The plan* methods apply them to the entered roster times and
 * the work* methods to the logged duty times, while planCorrectionTime, timeAccount and
 * recoveryTime combine both, partly with roster data read from DatabaseAccess. check() gates
 * wazWorkingTime, timeAccount and recoveryTime, which return a default-constructed TTime when it
 * fails. getDayEvaluationCell and getDayEvaluation render the results as HTML for a calendar cell
 * and for a day report.
 */
package de.cyrinor.zustellung;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.util.ArrayList;

/**
 * Instances are mutable: accessTime and accessDate hand out the live fields, so edits made through
 * them change this record directly, whereas getTime and getDate return newly built objects.
 */
class TimeTracking {
    /**
     * Log tag used by the debug output of planCorrectionTime.
     */
    private static final String DTAG= "zust_tt";

    /**
     * Each constant selects one of the six TTimeOfDay fields in accessTime and getTime.
     */
    public enum TRACKING_TIMES {
        TPBegin,  ///< Dienstplanbeginn
        TDBegin,  ///< Dienstbeginn
        TZBegin,  ///< Zustellbeginn
        TZEnd,    ///< Zustellende
        TDEnd,    ///< Dienstende
        TPEnd     ///< Dienstplanende
    };

    /**
     * The day this record belongs to; check() reads it to allow TTAbsenceSunday only on a Sunday.
     */
    private TDate tDate;
    private TTimeOfDay tPBegin;
    private TTimeOfDay tDBegin;
    private TTimeOfDay tZBegin;
    private TTimeOfDay tZEnd;
    private TTimeOfDay tDEnd;
    private TTimeOfDay tPEnd;
    /**
     * Absence type of the day, starting as TTAbsenceNone; it decides which fields check() requires
     * and which branch every calculation and rendering method takes.
     */
    private Absences.ABSENCES tAbsence;
    /**
     * Absence list used to translate between list positions and absence types and to build the
     * display list.
     */
    private Absences tAbsences;
    /**
     * setComment maps null to an empty string; getDayEvaluationCell prints the comment table only
     * when this is non-empty.
     */
    private String tComment;
    /**
     * check() requires this area to be valid for normal working days and for time-account and
     * recovery days.
     */
    private DeliveryArea tDeliveryArea;
	
    /**
     * Uses a default-constructed TDate; every other field is set up by initialize().
     */
    TimeTracking() {
        tDate = new TDate();
        initialize();
    }
	
    /**
     * Builds a new TDate from the year, month and day of cDate, so later changes to cDate do not
     * reach this record.
     */
    TimeTracking(TDate cDate) {

        tDate = new TDate(cDate.getYear(), cDate.getMonth(), cDate.getDay());
        initialize();
    }

    // Initialisierung der Daten
    private void initialize() {
        // Each field gets its own new object; the six time fields are never reassigned after this,
        // only changed through the references accessTime returns.
        tPBegin = new TTimeOfDay();
        tDBegin = new TTimeOfDay();
        tZBegin = new TTimeOfDay();
        tZEnd = new TTimeOfDay();
        tDEnd = new TTimeOfDay();
        tPEnd = new TTimeOfDay();
        tComment = "";

        tDeliveryArea=new DeliveryArea();
        tAbsence = Absences.ABSENCES.TTAbsenceNone;
        tAbsences = new Absences();
    }
	
    // Rückgabe der Zustelltageszeiten nach Typ (Dienstplanbeginn, ...)
    TTimeOfDay accessTime(TRACKING_TIMES mTime) {
        // Returns the field itself, not a new object, so callers such as workDelayTime and
        // planCorrectionTime read the live value. All six constants have a case, so a non-null
        // mTime always yields a field.
        TTimeOfDay     rTime = null;

        switch(mTime) {
          case TPBegin:
            rTime=tPBegin;
            break;
          case TDBegin:
            rTime=tDBegin;
            break;
          case TZBegin:
            rTime=tZBegin;
            break;
          case TZEnd:
            rTime=tZEnd;
            break;
          case TDEnd:
            rTime=tDEnd;
            break;
          case TPEnd:
            rTime=tPEnd;
            break;
        }
        return(rTime);
    }

    // Rückgabe der Zustelltageszeiten nach Typ (Dienstplanbeginn, ...) als Kopie
    private TTimeOfDay getTime(TRACKING_TIMES mTime) {
        // Same lookup as accessTime, but the chosen field is wrapped in a new TTimeOfDay, so
        // planBreakTime can pass it on without handing out the field.
        TTimeOfDay   rTime = null;

        switch(mTime) {
          case TPBegin:
            rTime=tPBegin;
            break;
          case TDBegin:
            rTime=tDBegin;
            break;
          case TZBegin:
            rTime=tZBegin;
            break;
          case TZEnd:
            rTime=tZEnd;
            break;
          case TDEnd:
            rTime=tDEnd;
            break;
          case TPEnd:
            rTime=tPEnd;
            break;
        }

        if (rTime!=null) {
            return(new TTimeOfDay(rTime));
        };

        return(null);
    }

    ArrayList<Spanned> getAbsencesList() {
        // Wraps each absence text in bold and parses it with Html.fromHtml, keeping the order
        // returned by tAbsences.get().
        ArrayList<Absences.Absence> absences=tAbsences.get();
        ArrayList<Spanned>          aList = new ArrayList<>();

        for (Absences.Absence absence : absences) {
            aList.add(Html.fromHtml("<b>"+absence.getText()+"</b>"));
        }

        return(aList);
    }

    private int getAbsencePosition(Absences.ABSENCES aType) {
        // A negative lookup result is clamped, so callers always receive a non-negative position;
        // for example -1 becomes 0.
        int pos=tAbsences.get(aType);

        if (pos<0) {
            pos=0;
        }

        return(pos);
    }

    int getAbsencePosition() {
        // Position of the current absence type, through the clamped lookup above.
        return getAbsencePosition(getAbsence());
    }

    Absences.ABSENCES getAbsence() {
        return(tAbsence);
    }

    void setAbsence(int mPosition) {
        // Maps a list position back to an absence type through tAbsences; the counterpart of
        // getAbsencePosition().
        tAbsence=tAbsences.get(mPosition);
    }

    void setAbsence(Absences.ABSENCES mAbsence) {
        tAbsence=mAbsence;
    }

    String getDeliveryArea() {
        return(tDeliveryArea.getName());
    }

    void setDeliveryArea() {
        tDeliveryArea.set();
    }

    void setDeliveryArea(String mArea) {
        // A null name resets the area with the no-argument set() instead of passing null on.
        if (mArea==null) {
            tDeliveryArea.set();
        } else {
            tDeliveryArea.set(mArea);
        }
    }

    void setDeliveryArea(DeliveryArea mArea) {
        // Only the name is taken over; this record keeps its own DeliveryArea object.
        setDeliveryArea(mArea.getName());
    }

    boolean check() {
        // Starts as true, so absence types without a case below, such as holiday, illness or
        // vacation, always pass.
        boolean result = true;

        switch (tAbsence) {
            case TTAbsenceNone:
                // an allen tagen ein- und ausloggen und Zustellbezirk bekannt machen
                result = tDBegin.isValid() && tDEnd.isValid()
                        && tPBegin.isValid() && tPEnd.isValid()
                        && tZBegin.isValid() && tZEnd.isValid()
                        && tDeliveryArea.isValid();
                break;
            case TTAbsenceTimeAccount:
            case TTAbsenceRecoveryTime:
                // an freien tagen nur Dienstplanzeiten und Zustellbezirk bekannt machen
                result = tPBegin.isValid() && tPEnd.isValid()
                        && tDeliveryArea.isValid();
                break;
            case TTAbsenceFurtherEducation:
                // an dienstreisetagen nur ein- und ausloggen
                result = tDBegin.isValid() && tDEnd.isValid();
                break;
            case TTAbsenceSunday:
                // die Abwesenheitsart Sonntag ist nur an Tagen erlaubt, die als Sonntag gekennzeichnet sind
                result = tDate.isSunday();
                break;
        }

        return(result);
    }

    String getComment() {
        return(tComment);
    }

    void setComment(String mComment) {
        if (mComment==null) {
            tComment = "";
        } else {
            tComment = mComment;
        }
    }

    /**
     * Returns the live date object, unlike getDate(); the roster and contract lookups use it
     * directly.
     */
    TDate accessDate() {
        return(tDate);
    }

    /**
     * Builds a new TDate from tDate, so the caller can modify the result without affecting this
     * record.
     */
    TDate getDate() {
        return(new TDate(tDate));
    }

    //Berechnen der WAZ für einen bestimmten Tag
    TTime wazWorkingTime() {
        // Target working time (WAZ): the plan working time for the first group of absence types,
        // nothing for rest days and Sundays, and the default TTime whenever check() fails. For
        // example, a roster of 06:00–15:00 gives 9:00 attendance, a 30-minute break and 8:30 WAZ.
        // Because check() always passes for holiday, illness and the like, their value depends on
        // whether plan times were entered.
        TTime rTime=new TTime();

        if (check()) {
            switch (this.tAbsence) {
                case TTAbsenceNone:
                case TTAbsenceTimeAccount:
                case TTAbsenceRecoveryTime:
                case TTAbsenceFurtherEducation:
                case TTAbsenceHoliday:
                case TTAbsenceSpecialLeave:
                case TTAbsenceIllness:
                case TTAbsenceVacation:
                    // die zu arbeitende 'SOLL'-Arbeitszeit (WAZ)
                    rTime.set(planWorkingTime());
                    break;
                case TTAbsenceRestDay:
                case TTAbsenceSunday:
                    // freie/ruhetage gehen nicht in die WAZ-Berechnung ein

                    break;
                default:
                    break;
            }

        }

        return(rTime);
    }

    private String dateline() {
        // Full date line placed at the top of every cell variant in getDayEvaluationCell.
        return("<div class=\"contentDateLine\">"+getDate().getDateString()+"</div>\n");
    }

    String getDayEvaluationCell(DatabaseAccess db, boolean isTodayCell) {
        // Builds one calendar cell: a day-number div, highlighted when isTodayCell is set,
        // followed by a content div whose class and content depend on the absence type. Only the
        // working-day, time-account, recovery and Sunday branches compute values, and db supplies
        // roster and contract data for them. The other branches show only the date line and a
        // title.
        StringBuilder result=new StringBuilder();

        result.append("\t<div class=\"table\">\n");
        result.append("\t\t<div class=\"tablerow\">\n");

        // Tageszahl, ggf. hervorgehoben
        if (isTodayCell) {
            result.append("\t\t\t<div class=\"tabledata tabledataDayHighlight\">");
        } else {
            result.append("\t\t\t<div class=\"tabledata tabledataDay\">");
        }
        result.append(tDate.getDateString("dd"));
        result.append("</div>\n");

        switch(getAbsence()) {
            case TTAbsenceNone:
                result.append("\t\t\t<div class=\"tabledata tabledataAbsenceNone\">\n");
                result.append("\t\t\t\t");
                result.append(dateline());
                result.append("\t\t\t\t<div class=\"contentAbsenceTitle\">Arbeitstag im Zustellbezirk ");
                result.append(getDeliveryArea());
                result.append("</div>\n");

                // Plan times must be present and in order before any numbers are shown; otherwise
                // a message replaces the tables and the work tables are skipped.
                if (tPBegin.isValid() && tPEnd.isValid()) {
                    if (tPBegin.isEarlier(tPEnd)) {
                        // The deviation row is planCorrectionTime(db), which is how much shorter
                        // the entered plan is than the roster for this weekday, or otherwise its
                        // reset value.
                        result.append(String.format("<table>\n  <caption>Dienstplanzeiten</caption>\n  <tr>\n    <td>Beginn:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>&nbsp;</td>\n    <td class=\"right\">&nbsp;</td>\n  </tr>\n  <tr>\n    <td>Ende:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Arbeitszeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>Pausenzeit:</td>\n    <td class=\"right\">%s&nbsp;Min.</td>\n  </tr>\n  <tr>\n    <td>Abweichung:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",tPBegin.getTimeString(),tPEnd.getTimeString(),planWorkingTime().getTimeString(),planBreakTime().getMinuteString(),planCorrectionTime(db).getTimeString()));

                        if (tDBegin.isValid()  && tDEnd.isValid()) {
                            // workDelayTime is negative when duty started before the plan begin,
                            // which selects the lead-time label instead of the lateness label; the
                            // sign is read before normalize() is called on vTime.
                            TTime       vTime=workDelayTime();
                            String      label=vTime.isNegative()?"Vorlaufzeit":"Verspätung";
                            vTime.normalize();
                            // The 'Relevant' row is workBeginTime(), the later of plan begin and
                            // duty begin, from which working and break time are counted.
                            result.append(String.format("<table>\n  <caption>Arbeitszeiten</caption>\n  <tr>\n    <td>Beginn:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Relevant:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Ende:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Arbeitszeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>Pausenzeit:</td>\n    <td class=\"right\">%s&nbsp;Min.</td>\n  </tr>\n  <tr>\n    <td>%s:</td>\n    <td class=\"right\">%s&nbsp;Min.</td>\n  </tr>\n</table>\n",tDBegin.getTimeString(),workBeginTime().getTimeString(),tDEnd.getTimeString(),workWorkingTime(db).getTimeString(),workBreakTime(db).getMinuteString(),label,vTime.getMinuteString()));

                            // The last table shows the time-account change: a negative value is
                            // styled as a shortfall, and zero or a positive value as a surplus.
                            vTime=timeAccount(db);
                            if (vTime.isNegative()) {
                                result.append(String.format("<table>\n  <caption>Istzeit</caption>\n  <tr>\n    <td class=\"minus\">%s</td>\n    <td class=\"right minus\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n","Minderleistung:",vTime.getTimeString()));
                            } else {
                                result.append(String.format("<table>\n  <caption>Istzeit</caption>\n  <tr>\n    <td class=\"plus\">%s</td>\n    <td class=\"right plus\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n","Mehrleistung:",vTime.getTimeString()));
                            }
                        } else {
                            result.append("<div>Es wurden keine Arbeitszeiten angegeben!</div>\n");
                        }

                    } else {
                        result.append(String.format("<div>Das Diensplanende (%s&nbsp;Uhr) liegt zeitlich vor dem Dienstplanbeginn(%s Uhr)!</div>\n",tPEnd.getTimeString(),tPBegin.getTimeString()));
                    }
                } else {
                    result.append("<div>Es wurden keine Dienstplanzeiten angegeben!</div>\n");
                }

                // The comment table appears only when a comment exists; its text goes into the
                // HTML unchanged.
                if (!getComment().isEmpty()) {
                    result.append(String.format("<table>\n  <caption>Sonstiges</caption>\n  <tr>\n    <td class=\"wrap\">%s</td>\n  </tr>\n</table>\n",getComment()));
                }
                result.append("    </div>");

                break;
            case TTAbsenceTimeAccount:
                result.append("      <div class=\"tabledata tabledataAbsenceTimeAccount\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("      <div class=\"contentAbsenceTitle\">Abgeltung Istzeit im Zustellbezirk ");
                result.append(getDeliveryArea());
                result.append("</div>\n");
                if (tPBegin.isValid() && tPEnd.isValid()) {
                    if (tPBegin.isEarlier(tPEnd)) {
                        result.append(String.format("<table>\n  <caption>Dienstplanzeiten</caption>\n  <tr>\n    <td>Beginn:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Ende:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Arbeitszeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>Pausenzeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",tPBegin.getTimeString(),tPEnd.getTimeString(),planWorkingTime().getTimeString(),planBreakTime().getTimeString()));

                        // A time-account day charges the full plan working time, shown negated.
                        // For example, plan 06:00–14:00 gives 8:00 − 0:30 = 7:30, shown as −7:30.
                        TTime vTime=planWorkingTime();
                        vTime.negate();
                        result.append(String.format("<table>\n  <caption>Istzeit</caption>\n  <tr>\n    <td class=\"minus\">Kontobelastung:</td>\n    <td class=\"right minus\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",vTime.getTimeString()));
                    } else {
                        result.append(String.format("<div>Das Diensplanende (%s&nbsp;Uhr) liegt zeitlich vor dem Dienstplanbeginn (%s&nbsp;Uhr)!</div>\n",tPEnd.getTimeString(),tPBegin.getTimeString()));
                    }
                } else {
                    result.append("<div>Es wurden keine Dienstplanzeiten angegeben!</div>\n");
                }
                result.append("      </div>\n");

                break;
            case TTAbsenceRecoveryTime:
                result.append("      <div class=\"tabledata tabledataAbsenceRecoveryTime\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("      <div class=\"contentAbsenceTitle\">Entlastungszeit im Zustellbezirk ");
                result.append(getDeliveryArea());
                result.append("</div>\n");
                if (tPBegin.isValid() && tPEnd.isValid()) {
                    if (tPBegin.isEarlier(tPEnd)) {
                        result.append(String.format("<table>\n  <caption>Dienstplanzeiten</caption>\n  <tr>\n    <td>Beginn:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Ende:</td>\n    <td class=\"right\">%s&nbsp;Uhr</td>\n  </tr>\n  <tr>\n    <td>Arbeitszeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>Pausenzeit:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",tPBegin.getTimeString(),tPEnd.getTimeString(),planWorkingTime().getTimeString(),planBreakTime().getTimeString()));

                        // Same negated plan working time as the time-account branch, here
                        // captioned as recovery time.
                        TTime vTime=planWorkingTime();
                        vTime.negate();
                        result.append(String.format("<table>\n  <caption>Entlastungszeit</caption>\n  <tr>\n    <td class=\"minus\">Kontobelastung:</td>\n    <td class=\"right minus\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",vTime.getTimeString()));
                    } else {
                        result.append(String.format("<div>Das Diensplanende (%s&nbsp;Uhr) liegt zeitlich vor dem Dienstplanbeginn (%s&nbsp;Uhr)!</div>\n",tPEnd.getTimeString(),tPBegin.getTimeString()));
                    }
                } else {
                    result.append("<div>Es wurden keine Dienstplanzeiten angegeben!</div>\n");
                }
                result.append("      </div>\n");

                break;
            case TTAbsenceFurtherEducation:
                result.append("      <div class=\"tabledata tabledataAbsenceFurtherEducation\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Fortbildung/Dienstreise</div>\n");
                result.append("      </div>\n");

                break;
            case TTAbsenceSunday:
                // The contract for this date comes from db and may be null, in which case the cell
                // shows only the title.
                EmploymentContract contract=db.getEmploymentContract(accessDate());

                result.append("      <div class=\"tabledata tabledataAbsenceSunday\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Sonntag</div>\n");

                if (contract!=null) {

                    // Replacement contracts get a third row filled from
                    // db.timeAccountForWeek(accessDate()).
                    if (contract.getAsReplacement()) {
                        TTime vTime=db.timeAccountForWeek(accessDate());
                        result.append(String.format("<table>\n  <caption>WAZ Vorwoche</caption>\n  <tr>\n    <td>vereinbart: </td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>tatsächlich: </td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>Dienstplanwechsel:</td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",contract.getAmount().getTimeString(),db.rosterChangeForWeek(accessDate()).getTimeString(),vTime.getTimeString()));
                    } else {
                        result.append(String.format("<table>\n  <caption>WAZ Vorwoche</caption>\n  <tr>\n    <td>vereinbart: </td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n  <tr>\n    <td>tatsächlich: </td>\n    <td class=\"right\">%s&nbsp;Std.</td>\n  </tr>\n</table>\n",contract.getAmount().getTimeString(),db.rosterChangeForWeek(accessDate()).getTimeString()));
                    }
                }
                result.append("      </div>\n");

                break;
            case TTAbsenceHoliday:
                result.append("      <div class=\"tabledata tabledataAbsenceHoliday\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Feiertag</div>\n");
                result.append("      </div>\n");

                break;
            case TTAbsenceSpecialLeave:
                result.append("      <div class=\"tabledata tabledataAbsenceSpecialLeave\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Sonderurlaub</div>\n");
                result.append("      </div>\n");

                break;
            case TTAbsenceIllness:
                result.append("      <div class=\"tabledata tabledataAbsenceIllness\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Krankheit</div>\n");
                result.append("      </div>\n");

                break;
            case TTAbsenceVacation:
                result.append("      <div class=\"tabledata tabledataAbsenceVacation\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Erholungsurlaub</div>\n");
                result.append("      </div>\n");

                break;
            case TTAbsenceRestDay:
                result.append("      <div class=\"tabledata tabledataAbsenceRestDay\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("        <div class=\"contentAbsenceTitle\">Ruhetag</div>\n");
                result.append("      </div>\n");

                break;
            default:
                // Reached only by absence types without a case above; it shows only the date line.
                result.append("      <div class=\"tabledata tabledataAbsenceDummy\">\n");
                result.append("      ");
                result.append(dateline());
                result.append("      </div>\n");

                break;
        }

        // Closes the row and table divs opened at the start of the method.
        result.append("    </div>\n");
        result.append(" </div>\n");

        return(result.toString());
    }

    String getDayEvaluationFailHTML(String emsg) {
        // Error cell with the same table and row structure and the same day number as
        // getDayEvaluationCell, with emsg in place of the evaluation.
        return(
                "  <div class=\"table\">\n"+
                "    <div class=\"tablerow\">\n"+
                "      <div class=\"tabledata tabledataDay\">"+tDate.getDateString("dd")+"</div>\n"+
                "      <div class=\"tabledata tabledataError\">\n"+
                String.format("        <div>%s</div>",emsg)+
                "      </div>\n"+
                "    </div>\n"+
                "  </div>\n");
    }

    /**
     * Time from tBegin to tEnd. It is the default TTime when either end is invalid or tEnd is not
     * later than tBegin. For example, 06:00 to 14:45 gives 8:45.
     */
    static private TTime anyAttendanceTime(TTimeOfDay tBegin, TTimeOfDay tEnd) {
        TTime rTime=new TTime();

        if (tBegin.isValid() && tEnd.isValid()) {
            if (tEnd.isLater(tBegin)) {
                rTime=new TTime(tEnd);
                rTime.sub(tBegin);
            }
        }

        return(rTime);
    }

    /**
     * Required break by attendance length: none up to and including 6:00, 30 minutes above 6:00 up
     * to and including 9:30, and 45 minutes above 9:30. Negative attendance gets the default
     * TTime. For example, 6:00 gives none, 8:45 gives 0:30 and 9:31 gives 0:45.
     */
    static private TTime anyBreakTime(TTime attendanceTime) {
        TTime rTime=new TTime();

        if (!attendanceTime.isNegative()) {
            int result6=attendanceTime.compare(6,0);

            if (result6>0) {
                int result9=attendanceTime.compare(9,30);

                if (result9>0) {
                    rTime.set(0,45);
                } else {
                    rTime.set(0,30);
                }
            }
        }

        return(rTime);
    }

    /**
     * Computes attendance from the pair, then applies the break rule above.
     */
    static private TTime anyBreakTime(TTimeOfDay tBegin, TTimeOfDay tEnd) {
        TTime attendanceTime;

        attendanceTime=anyAttendanceTime(tBegin,tEnd);
        return(anyBreakTime(attendanceTime));
    }

    /**
     * Attendance minus the required break. For example, 9:00 − 0:30 = 8:30, and 6:00 stays 6:00
     * while 6:01 becomes 5:31, so a slightly longer day can count for less.
     */
    static private TTime anyWorkingTime(TTime attendanceTime) {
        TTime rTime=new TTime();

        // negative Anwesenheitszeit des Mitarbeiters gibt keine Arbeitszeit
        if (!attendanceTime.isNegative()) {
            rTime.set(attendanceTime);
            rTime.sub(anyBreakTime(attendanceTime));
        }

        return(rTime);
    }

    /**
     * Non-private entry point that applies the attendance and break rules to any begin/end pair.
     */
    static TTime anyWorkingTime(TTimeOfDay tBegin, TTimeOfDay tEnd) {
        TTime attendanceTime;

        attendanceTime=anyAttendanceTime(tBegin,tEnd);
        return(anyWorkingTime(attendanceTime));
    }

    /**
     * Working time given by the entered plan begin and end, read from the live fields.
     */
    TTime planWorkingTime() {
        return(anyWorkingTime(planAttendanceTime()));
    }

    /**
     * Break for the entered plan times; getTime passes new objects, whereas planAttendanceTime
     * uses accessTime.
     */
    TTime planBreakTime() {
        return(anyBreakTime(getTime(TRACKING_TIMES.TPBegin),getTime(TRACKING_TIMES.TPEnd)));
    }

    /**
     * Break for this weekday's roster begin and end when db has a roster for the area and date,
     * otherwise for the entered plan times; workBreakTime uses it as a lower bound.
     */
    private TTime planBreakTime(DatabaseAccess db) {
        // New objects are built first so that setting the roster times does not overwrite tPBegin
        // and tPEnd.
        TTimeOfDay tBegin=new TTimeOfDay(tPBegin),
                tEnd=new TTimeOfDay(tPEnd);
        Roster roster=db.getRoster(tDeliveryArea, accessDate());

        if (roster!=null) {
            tBegin.set(roster.accessTime(accessDate().dayOfWeek(),true));
            tEnd.set(roster.accessTime(accessDate().dayOfWeek(),false));
        }

        return(anyBreakTime(tBegin,tEnd));
    }

    /**
     * Plan attendance before the break deduction; companyAgreementEndTime builds on it.
     */
    private TTime planAttendanceTime() {
        return(anyAttendanceTime(accessTime(TRACKING_TIMES.TPBegin),accessTime(TRACKING_TIMES.TPEnd)));
    }

    /**
     * Computes (roster begin − plan begin) + (plan end − roster end), which equals plan length
     * minus roster length. Only a negative sum is kept; zero or a positive sum is reset, and
     * without a roster both parts stay default. For example, roster 06:00–14:00 with plan
     * 06:30–14:00 gives −0:30, while plan 05:30–14:00 gives +0:30, which is reset.
     */
    TTime planCorrectionTime(DatabaseAccess db) {
        TTime soll,ist;
        Roster roster=db.getRoster(tDeliveryArea, accessDate());

        ist=new TTime();
        soll=new TTime();

        if (roster!=null) {
            // Abweichung zw. Soll und Ist-Zustellbeginn
            soll.set(roster.accessTime(accessDate().dayOfWeek(),true));
            soll.sub(accessTime(TRACKING_TIMES.TPBegin));

            // Abweichung zw. Soll und Ist-Zustellende
            ist.set(accessTime(TRACKING_TIMES.TPEnd));
            ist.sub(roster.accessTime(accessDate().dayOfWeek(),false));
        }

        soll.add(ist);

        if (!soll.isNegative()) {
            soll.set();
        }

        Log.d(DTAG, "planCorrectionTime(): "+tDate.getShortDateString()+" "+soll.getTimeString());

        return(soll);
    }

    /**
     * Attendance up to an arbitrary end, used while the day is still open: tEnd − plan begin −
     * lateness, which is tEnd − workBeginTime(). It is reset when tEnd lies before the plan begin.
     * For example, plan 06:00, duty 06:15 and now 11:00 give 4:45.
     */
    private TTime workAttendanceTime(TTimeOfDay tEnd) {
        TTime rTime=new TTime(tEnd);

        if (!tEnd.isEarlier(tPBegin)) {
            TTime vTime=workDelayTime();

            rTime.sub(tPBegin);

            if (!vTime.isNegative()) {
                rTime.sub(vTime);
            }

        } else {
            rTime.set();
        }

        return(rTime);
    }

    /**
     * Same as above but using tDEnd and without the guard. For example, plan 06:00, duty 05:45 and
     * end 14:30 give 8:30, because an early start is neither subtracted nor counted.
     */
    private TTime workAttendanceTime() {
        TTime rTime=new TTime(tDEnd);
        TTime vTime=workDelayTime();

        rTime.sub(tPBegin);
        if (!vTime.isNegative()) {
            rTime.sub(vTime);
        }

        return(rTime);
    }

    /**
     * Duty begin minus plan begin: positive when late and negative when early. For example, plan
     * 06:00 and duty 06:20 give +0:20.
     */
    TTime workDelayTime() {
        TTime rTime=new TTime(accessTime(TRACKING_TIMES.TDBegin));
        rTime.sub(accessTime(TRACKING_TIMES.TPBegin));

        return(rTime);
    }

    /**
     * Counted start of work, the later of plan begin and duty begin. For example, plan 06:00 with
     * duty 05:40 gives 06:00, and duty 06:25 gives 06:25.
     */
    TTimeOfDay workBeginTime() {
        TTime vTime=new TTime(accessTime(TRACKING_TIMES.TPBegin));

        if (!workDelayTime().isNegative()) {
            vTime.add(workDelayTime());
        }

        return(new TTimeOfDay(vTime.getHour(),vTime.getMinute()));
    }

	/**
	 * Applies the break rule from workBeginTime() to tEnd, but never returns less than
	 * planBreakTime(db).
	 */
	private TTime workBreakTime(DatabaseAccess db, TTimeOfDay tEnd) {
        TTime vTime=anyBreakTime(workBeginTime(),tEnd);
        TTime planBreak=planBreakTime(db);

        if (vTime.compare(planBreak)<0) {
            vTime.set(planBreak);
        }

        return(vTime);
    }

    /**
     * Same minimum rule for the logged duty end. For example, a roster of 06:00–15:00 requires
     * 0:30, so an actual 5:00 day, which needs no break by itself, still has 0:30 deducted.
     */
    TTime workBreakTime(DatabaseAccess db) {
        TTime vTime=anyBreakTime(workBeginTime(),accessTime(TRACKING_TIMES.TDEnd));
        TTime planBreak=planBreakTime(db);

        if (vTime.compare(planBreak)<0) {
            vTime.set(planBreak);
        }

        return(vTime);
    }

    /**
     * Attendance from workBeginTime() to tDEnd minus the larger of the actual break and the roster
     * break.
     */
    TTime workWorkingTime(DatabaseAccess db) {
        TTime vTime=new TTime(workAttendanceTime());

        vTime.sub(workBreakTime(db));

        return(vTime);
    }

    /**
     * Variant for an open day, measured up to tEnd instead of tDEnd.
     */
    private TTime workWorkingTime(DatabaseAccess db, TTimeOfDay tEnd) {
        TTime vTime=new TTime(workAttendanceTime(tEnd));

        vTime.sub(workBreakTime(db, tEnd));

        return(vTime);
    }

    /**
     * Counted start plus 10:45; for example, a start of 06:10 gives 16:55.
     */
    private TTimeOfDay statutoryMaximumWorkingTime() {
        TTimeOfDay rTOD=new TTimeOfDay();
        TTime begin=new TTime(workBeginTime());

        begin.add(10,45);
        rTOD.set(begin.getHour(),begin.getMinute());

        return(rTOD);
    }

    /**
     * Counted start plus plan attendance plus 0:45, with the added span capped at 9:30. For
     * example, plan 06:00–14:00 gives 8:45 and, with a start of 06:10, an end of 14:55. Plan
     * 06:00–15:30 gives 10:15, capped to 9:30, so the end is 15:40.
     */
    private TTimeOfDay companyAgreementEndTime() {
        TTimeOfDay  rTOD=new TTimeOfDay();
        TTime       vTime=new TTime(planAttendanceTime());

        vTime.add(0,45);
        if (vTime.compare(9,30)>0) {
            vTime.set(9,30);
        }

        vTime.add(workBeginTime());

        rTOD.set(vTime.getHour(),vTime.getMinute());

        return(rTOD);
    }

    /** Berechnung der angeodneten aber (noch nicht) geleisteten Arbeitszeit
     *
     * Diese Funktion spielt theoretische Szenarien durch, die die Zeitabrechnung im Bezug auf den Anwender erleichtert.
     */
    private TTime timeAccount(DatabaseAccess db, TTimeOfDay tEnd) {
        TTime rTime=new TTime();

        // Projects a balance only for a working day with plan times and a duty begin but no duty
        // end; unlike timeAccount(db), planCorrectionTime is not added. For example, without a
        // roster, plan 06:00–14:00 (7:30), a start of 06:00 and now 12:00 give 6:00 − 0:30
        // plan-break floor − 7:30 = −2:00.
        if (tAbsence==Absences.ABSENCES.TTAbsenceNone) {
            if (tPBegin.isValid() && tPEnd.isValid()) {
                if (tDBegin.isValid() && !tDEnd.isValid()) {
                    rTime.set(workWorkingTime(db,tEnd));
                    rTime.sub(planWorkingTime());
                }
            }
        }

        return(rTime);
    }

    /** Berechnung der angeodneten aber nicht geleisteten Arbeitszeit
     *
     * Die Differenz der Istzeit (bei mir eben gemessene Arbeitszeit) und der angeordneten Arbeitzeit.
     * Ermöglicht eine Kontrolle der aufsummierten Dienstzeiten:
     * Das Ergebnis kann negativ oder positive sein, d.h. es wurde nicht genug oder zuviel Arbeitszeit geleistet
     *
     * nachvollziehbar nur, wenn auch Checkin und Checkout angegeben sind
     *
     * Berechnet die Differenz von Planzeit und Realzeit
     */

    TTime timeAccount(DatabaseAccess db) {
        TTime rTime=new TTime();

        // When check() fails, or for absence types other than the two cases, the default TTime is
        // returned.
        if (check()) {
            switch (tAbsence) {
                case TTAbsenceNone:
                    // Arbeitszeitkonto
                    // Ist-Zeit gehen ein!

                    rTime.set(workWorkingTime(db));
                    // Working day: counted work minus plan work plus the non-positive plan
                    // correction. For example, plan 06:00–14:00 (7:30) and duty 06:10–14:40 give
                    // attendance 8:30, a 0:30 break and 8:00 of work, so +0:30 before the
                    // correction.
                    rTime.sub(planWorkingTime());
                    rTime.add(planCorrectionTime(db));
                    break;
                case TTAbsenceTimeAccount:
                    // Geschriebene Zeiten ins Zeitkonto gehen ein

                    rTime.set(planWorkingTime());
                    // A time-account day withdraws the full plan working time from the account.
                    rTime.negate();
                    break;
            }

        }

        return(rTime);
    }

    /** Und jetzt die arbeitsfreien Zeiten
     *
     * Wann werden freie Zeiten angechnet?
     * Nur bei TTAbsenceRecoveryTime
     */

    private TTime recoveryTime() {
        TTime rTime=new TTime();

        // Negated plan working time, only for a recovery day that passes check(); every other case
        // gives the default TTime.
        if (check()) {
            if (tAbsence==Absences.ABSENCES.TTAbsenceRecoveryTime) {
                rTime.set(planWorkingTime());
                rTime.negate();
            }
        }

        return(rTime);
    }

    /**
     *  Textuelle Auswertung des Tages abhängig von der Abwesenheitsart.
     */
    Spanned getDayEvaluation(DatabaseAccess db) {
        // Builds the day report as HTML and converts it with Html.fromHtml; only the working-day,
        // time-account and recovery branches compute numbers, and the other types print a single
        // label.
        StringBuilder result=new StringBuilder();

        switch (getAbsence()) {
            case TTAbsenceNone:
                // eigentliche Zeitenauswertung nur, wenn Dienstplanzeiten angegeben sind!

                if (!tDeliveryArea.isValid()) {
                    result.append(String.format("<h6>Auswertung für %s:</h6>",tDate.getDateString()));
                } else {
                    result.append(String.format("<h6>Auswertung für %s im Zustellbezirk %s:</h6>",tDate.getDateString(),getDeliveryArea()));
                }

                if (tPBegin.isValid() && tPEnd.isValid()) {
                    result.append("<p>");
                    result.append(String.format("Die Dienstplanzeiten sind von %s&nbsp;Uhr bis %s&nbsp;Uhr angegeben. Die Arbeitszeit laut Plan beträgt %s&nbsp;Stunden und es sind %s&nbsp;Minuten Pause einzulegen.",tPBegin.getTimeString(),tPEnd.getTimeString(),planWorkingTime().getTimeString(),planBreakTime().getMinuteString()));
                    result.append("</p>");

                    // Informationen zu den Änderungen im Dienstplanwechsel ausgeben, falls es welche gibt
                    Roster roster=db.getRoster(tDeliveryArea, accessDate());
                    // The original roster times are mentioned only when a roster exists and its
                    // begin or end differs from the entered plan.
                    if (roster!=null) {
                        TTimeOfDay pBegin=roster.accessTime(accessDate().dayOfWeek(),true);
                        TTimeOfDay pEnd=roster.accessTime(accessDate().dayOfWeek(),false);
                        if (!pBegin.isSame(tPBegin) || !pEnd.isSame(tPEnd)) {
                            result.append("<p>");
                            result.append(String.format("Ursprünglich waren die Dienstplanzeiten von %s&nbsp;Uhr bis %s&nbsp;Uhr vorgegeben.",pBegin.getTimeString(),pEnd.getTimeString()));
                            result.append("</p>");
                        }
                    }


                    if (tDBegin.isValid()) {
                        // bei mir wurde die Dienstzeit angemeldet

                        result.append("<p>");
                        result.append(String.format("Der Dienst wurde um %s&nbsp;Uhr angetreten. ",tDBegin.getTimeString()));
                        // When duty begin equals plan begin, neither the early nor the late
                        // sentence is added.
                        if (tDBegin.isEarlier(tPBegin)) {
                            // Arbeitsbeginn liegt vor dem Dienstplanbeginn
                            result.append(String.format("Die Arbeit wurde %s&nbsp;Stunden zu früh aufgenommen. ",workDelayTime().normalize().getTimeString()));
                        } else if (tDBegin.isLater(tPBegin)){
                            // Arbeitsbeginn liegt nach dem Dienstplanbeginn
                            result.append(String.format("Die Arbeit wurde %s&nbsp;Stunden zu spät aufgenommen. Diese Zeit ist nachzuleisten! ",workDelayTime().normalize().getTimeString()));
                        }
                        result.append("</p>");

                        // With a duty end, the final balance from timeAccount(db) is shown;
                        // without one, the day is evaluated up to the current clock time.
                        if (tDEnd.isValid()) {
                            // bei mir wurde die Dienstzeit abgemeldet

                            result.append("<p>");
                            result.append(String.format("Die Arbeit wurde um %s&nbsp;Uhr beendet. Die Arbeitszeit beträgt %s&nbsp;Stunden. Es waren Pausen von %s&nbsp;Minuten einzulegen.",tDEnd.getTimeString(),workWorkingTime(db).getTimeString(),workBreakTime(db).getMinuteString()));
                            result.append("</p>");

                            result.append("<p>");
                            result.append(String.format("Das Arbeitszeitkonto verändert sich um <b>%s</b>&nbsp;Stunden.",timeAccount(db).getTimeString()));
                            result.append("</p>");
                        } else {

                            // Arbeitszeitauswertung ohne gesetztes Dienstende, bis jetzt
                            TTimeOfDay timeOfDay=new TTimeOfDay();
                            // The current clock time is used as the end for the attendance, break
                            // and projected balance below.
                            timeOfDay.setNow();
                            result.append("<p>");
                            result.append(String.format("Die Arbeit wurde bis jetzt (um %s&nbsp;Uhr) noch nicht beendet. " +
                                            "Die Anwesenheitszeit beträgt %s&nbsp;Stunden und es sind %s&nbsp;Minuten Pause einzulegen.",
                                    timeOfDay.getTimeString(),workAttendanceTime(timeOfDay).getTimeString(),workBreakTime(db,timeOfDay).getMinuteString()));
                            result.append("</p>");


                            // Auswertung bis Zustellende wegen Betriebsvereinbarung
                            result.append("<p>");
                            result.append(String.format("Nach der aktuell gültigen Betriebsvereinbarung darf die Arbeit frühestens nach %s&nbsp;Uhr beendet werden.",companyAgreementEndTime().getTimeString()));
                            result.append("</p>");


                            TTimeOfDay     maexEndTime=statutoryMaximumWorkingTime();
                            result.append("<p>");
                            result.append(String.format("Die gesetzliche Höchstarbeitszeit verlangt, dass der Arbeitsort nach %s&nbsp;Uhr verlassen worden sein muss!",maexEndTime.getTimeString()));

                            // The excess is printed only once the current time is past the
                            // statutory end; for example, an end of 16:55 checked at 17:20 reports
                            // 0:25.
                            if (maexEndTime.isEarlier(timeOfDay)) {
                                TTime vTime=new TTime(timeOfDay);

                                vTime.sub(maexEndTime);
                                result.append(String.format(" Diese Zeit wurde bereits um %s&nbsp;Stunden überschritten!",vTime.getTimeString()));
                            }

                            result.append("</p>");


                            result.append("<p>");
                            // Projection through timeAccount(db, now), which leaves out the plan
                            // correction used in the final balance.
                            result.append(String.format("Das Arbeitszeitkonto würde sich um <b>%s</b>&nbsp;Stunden verändern.",timeAccount(db,timeOfDay).getTimeString()));
                            result.append("</p>");
                        }
                    } else {
                        result.append("<p>Die Arbeit wurde noch nicht aufgenommen.</p>");
                    }
                } else {
                    result.append("<p>Es wurden keine Dienstplanzeiten angegeben!</p>");
                }

                break;
            case TTAbsenceTimeAccount:

                if (tDeliveryArea.isValid()) {
                    result.append(String.format("<h6>Abgeltung Istzeit für den %s, im Zustellbezirk %s:</h6>",tDate.getDateString(),getDeliveryArea()));
                } else {
                    result.append(String.format("<h6>Abgeltung Istzeit für den %s:</h6>", tDate.getDateString()));

                }
                // Shows the negated plan working time, or the default TTime when check() fails,
                // for example because the delivery area is missing.
                result.append(String.format("<p>Das Arbeitszeitkonto verändert sich um <b>%s&nbsp;Stunden</b>.</p>",timeAccount(db).getTimeString()));

                break;
            case TTAbsenceRecoveryTime:

                if (tDeliveryArea.isValid()) {
                    result.append(String.format("<h6>Entlastungszeit für den %s, im Zustellbezirk %s:</h6>",tDate.getDateString(),getDeliveryArea()));
                } else {
                    result.append(String.format("<h6>Entlastungszeit für den %s:</h6>", tDate.getDateString()));
                }

                // recoveryTime() gives the negated plan working time, or the default TTime when
                // check() fails, and is normalized before printing.
                result.append(String.format("<p>Es wurde Entlastungszeit von <b>%s&nbsp;Stunden</b> beansprucht.</p>",recoveryTime().normalize().getTimeString()));

                break;
            case TTAbsenceFurtherEducation:
                result.append("<p>Fortbildung/Dienstreise</p>");

                break;
            case TTAbsenceHoliday:
                result.append("<p>Feiertag</p>");

                break;
            case TTAbsenceIllness:
                result.append("<p>Krankheit</p>");

                break;
            case TTAbsenceRestDay:
                result.append("<p>Ruhetag</p>");

                break;
            case TTAbsenceSpecialLeave:
                result.append("<p>Sonderurlaub</p>");

                break;
            case TTAbsenceSunday:
                result.append("<p>arbeitsfreier Sonntag</p>");

                break;
            case TTAbsenceVacation:
                result.append("<p>Erholungsurlaub</p>");

                break;
            default:
                // Reached only by absence types without a case above.
                result.append("<p>Diese Abwesenheitsart wird derzeit nicht unterstützt.</p>");

                break;
        }

        return(Html.fromHtml(result.toString()));
    }
}
