/*
 * Holds one employment contract, meaning its start date, weekly working time and whether the
 * employee worked as a replacement, and renders it as a German HTML message. The overloaded set
 * methods fill the fields, either one at a time or all at once from another contract.
 */
package de.cyrinor.zustellung;

import android.text.Html;
import android.text.Spanned;

class EmploymentContract {
    private TDate ecDate = new TDate();
    private TTime ecAmount = new TTime();
    private boolean ecAsReplacement = false;

    EmploymentContract() {
    }
    void set(final TDate pDate) { ecDate.set(pDate); }
    void set(final TTime pTime) { ecAmount.set(pTime); }
    void set(final boolean pAsReplacement) { ecAsReplacement = pAsReplacement; }
    void set(final TDate pDate,final TTime pTime,final boolean pAsReplacement) {
        set(pDate);
        set(pTime);
        set(pAsReplacement);
    }
    void set(final EmploymentContract pEmploymentContract) {
        set(pEmploymentContract.getDate(),
                pEmploymentContract.getAmount(),
                pEmploymentContract.getAsReplacement())              ;
    }
    /**
     * Returns the field instance itself, not a copy, so a caller changing the result also changes
     * this contract.
     */
    TDate getDate() { return ecDate; }
    TTime getAmount() { return ecAmount; }
    boolean getAsReplacement() { return ecAsReplacement; }

    /**
     * The warning is suppressed because the one-argument Html.fromHtml used below is deprecated.
     */
    @SuppressWarnings("deprecation")
    Spanned messageText() {
        StringBuilder tMessageBuilder = new StringBuilder();
        tMessageBuilder.append("<p>");
        tMessageBuilder.append(String.format("<p>Am %s wurde die Wochenarbeitszeit auf %s&nbsp;(%s)&nbsp;Stunden festgelegt.</p>",
                getDate().getShortDateString(),
                getAmount().getTimeString(),
                getAmount().getTimeString(true, false)));
        tMessageBuilder.append("</p>");
        tMessageBuilder.append("<p>Der Personaleinsatz erfolgt in ");
        // The replacement flag selects the wording: true describes changing delivery areas, and
        // false describes fixed areas.
        if (getAsReplacement()) tMessageBuilder.append("unregelmäßig wechselnden Zustellbezirken (Vertreter).");
        else tMessageBuilder.append("regelmäßig festgelegten Zustellbezirken (Stammkraft/Edelspringer).");
        tMessageBuilder.append("</p>");

        return Html.fromHtml(tMessageBuilder.toString());
    }

}
