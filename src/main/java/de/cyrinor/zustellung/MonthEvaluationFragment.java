/*
 * Shows one month of time-tracking records as generated HTML in a WebView, with the month's time
 * account figures beside it, and exports the same month as PDF and HTML files. onCreateView fixes
 * the browsable range from the first and last database entries, renders the current month, and
 * wires up the month button, the swipe gestures and the export button. Every path that changes the
 * month builds the page with monthEvaluationHTML and then refreshes the figures with
 * setTimeAccount, which reads mCurrent. The month dialog reports back through onDateAccept because
 * this fragment is set as its target. mDatabaseAccess must be set by newInstance or onCreate
 * before onCreateView runs.
 */
package de.cyrinor.zustellung;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import io.github.lucasfsc.html2pdf.Html2Pdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

public class MonthEvaluationFragment extends Fragment implements
        MonthYearDialog.MonthYearDialogListener, Html2Pdf.OnCompleteConversion {

    static final String DTAG = "zust_mnthev"; // debug tag

    /**
     * Holds the generated page; JavaScript is enabled on it so the scrollAnchor function can be
     * called after each load.
     */
    private WebView meDisplay;
    private TextView meTimeAccountMonth;

    private DatabaseAccess mDatabaseAccess;
    private Fragment mFragment;
    /**
     * Month currently shown: swipes, the dialog, setTimeAccount and the export file names all
     * start from this object, and the dialog's newInstance may move it in place.
     */
    private TDate mCurrent = new TDate(); // day of the month to display
    /**
     * Lower browse bound, widened in onCreateView to the first day of the first entry's month.
     */
    private TDate mFirst; // first day
    /**
     * Upper browse bound, widened in onCreateView to the last day of the last entry's month.
     */
    private TDate mLast; // last day
    private Button meSelect;
    private TextView meTimeAccountRosterChange;
    private TextView meZeroCrossing;
    private TextView meDateRosterChange;

    /**
     * Formats accepted by export; the export button writes both, one after the other.
     */
    private enum EXPORT_AS {
        EXPORT_HTML, // export as modified html file
        EXPORT_PDF // export as PDF
    };

    public MonthEvaluationFragment() {
    }

    /**
     * Hands in mDatabaseAccess. A fragment the system recreates through the empty constructor
     * opens the database itself in onCreate, since onCreateView reads mDatabaseAccess.
     */
    public static MonthEvaluationFragment newInstance(DatabaseAccess databaseAccess) {
        MonthEvaluationFragment fragment = new MonthEvaluationFragment();
        fragment.initialize(databaseAccess);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDatabaseAccess == null) initialize(new DatabaseAccess(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragment = this;
        // Widening both bounds to whole months lets the swipe and dialog checks work per month, so
        // the months holding the first and last entry stay reachable.
        mFirst = mDatabaseAccess.getFirstEntry();
        mFirst.setToFirstDayOfMonth();
        mLast = mDatabaseAccess.getLastEntry();
        mLast.setToLastDayOfMonth();
        View v = Objects.requireNonNull(getActivity()).getLayoutInflater()
                .inflate(R.layout.fragment_month_evaluation, container, false);
        mCurrent.set();
        meDisplay = v.findViewById(R.id.meDisplay);
        WebSettings webSettings = meDisplay.getSettings();
        // Needed for the javascript: URL that onPageFinished loads to call scrollAnchor.
        webSettings.setJavaScriptEnabled(true);
        meTimeAccountMonth = v.findViewById(R.id.meTimeAccount);
        meTimeAccountRosterChange = v.findViewById(R.id.meTimeAccountRosterChange);
        meDateRosterChange = v.findViewById(R.id.meRosterChangeDate);
        meZeroCrossing = v.findViewById(R.id.meZeroCrossing);
        // print false selects the screen stylesheet; the print stylesheet is only used for
        // exports.
        String html = monthEvaluationHTML(mCurrent.getMonth(), mCurrent.getYear(), false);
        meDisplay.loadDataWithBaseURL(null, html,
                "text/html; charset=utf-8", "utf-8", null);
        // The client stays set for the fragment's life, so this runs after every later load too
        // (swipes and dialog picks), not only the first.
        meDisplay.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // scrollAnchor only sets location.hash, so this jumps to an element with id
                // lastentry if the page has one and otherwise leaves the position unchanged.
                meDisplay.loadUrl("javascript:scrollAnchor('lastentry');");
                super.onPageFinished(view, url);
            }
        });
        setTimeAccount();
        meSelect = v.findViewById(R.id.meSelect);
        meSelect.setText(mCurrent.getDateString("MMMM yyyy"));
        meSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm =
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                // newInstance clamps the passed date object into the range in place, so mCurrent
                // itself may be moved to mFirst or mLast here.
                MonthYearDialog myd = MonthYearDialog.newInstance(mCurrent, mFirst, mLast);
                // The dialog looks up its listener from the target fragment in onAttach, which is
                // how onDateAccept reaches this fragment.
                myd.setTargetFragment(mFragment, 0);
                myd.show(fm,null);
            }
        });
        ImageButton exportHTML = v.findViewById(R.id.meExport);
        exportHTML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each call checks the permission and the folder on its own and rebuilds the print
                // HTML, so if one returns null the other still runs.
                export(EXPORT_AS.EXPORT_PDF);
                export(EXPORT_AS.EXPORT_HTML);
            }
        });
        // A swipe right goes one month back and a swipe left one month forward; a step outside the
        // browse range shows a toast and leaves the page unchanged.
        v.setOnTouchListener(new OnSwipeTouchListener(getContext())
        {
            public void onSwipeRight() {
                // The step back lands in the previous month, and because mFirst is the first day
                // of a month the check fails only when that month lies before mFirst's month. For
                // example, with mFirst on the first of March, going back from April lands in March
                // and is allowed, while going back from March lands in February and is refused.
                TDate nd = new TDate(mCurrent);
                nd.setToLastDayOfMonth();
                nd.addMonth(-1);
                if (nd.before(mFirst)) {
                    Toast.makeText(getContext(), "fehlende Daten",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // mCurrent is updated before the page is built and before setTimeAccount,
                    // which reads it.
                    mCurrent.set(nd);
                    meSelect.setText(mCurrent.getDateString("MMMM yyyy"));
                    meDisplay.loadDataWithBaseURL(null,
                            monthEvaluationHTML(mCurrent.getMonth(), mCurrent.getYear(),
                                    false), "text/html; charset=utf-8", "utf-8", null);
                    meDisplay.scrollTo(0,0); // set focus to the top
                    setTimeAccount();
                }
            }
            public void onSwipeLeft() {
                // Mirror of onSwipeRight: mLast is the last day of its month, so a day in the next
                // month is after it only when that month lies beyond mLast's month.
                TDate nd = new TDate(mCurrent);
                nd.setToLastDayOfMonth();
                nd.addMonth();
                if (nd.after(mLast)) {
                    Toast.makeText(getContext(), "fehlende Daten",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    mCurrent.set(nd);
                    meSelect.setText(mCurrent.getDateString("MMMM yyyy"));
                    meDisplay.loadDataWithBaseURL(null,
                            monthEvaluationHTML(mCurrent.getMonth(), mCurrent.getYear(),
                                    false), "text/html; charset=utf-8", "utf-8", null);
                    meDisplay.scrollTo(0,0); // set focus to the top
                    setTimeAccount();
                }
            }
        });
        return v;
    }

    /**
     * Fills the four labels for the displayed month. All of them are keyed to nd, the last day of
     * mCurrent's month, so every figure covers the whole month. The month account and the account
     * since the roster change are coloured red when isNegative reports true and green otherwise.
     */
    private void setTimeAccount() {
        // set the month time account
        TDate nd = new TDate();
        int lDay = mCurrent.getDaysOfMonth();
        // The day comes from getDaysOfMonth so the date is valid in every month, e.g. the 30th in
        // a 30-day month and the 28th or 29th in February.
        nd.set(mCurrent.getYear(), mCurrent.getMonth(), lDay);
        TTime timeAccount = mDatabaseAccess.timeAccountForMonth(nd);
        if (timeAccount.isNegative()) {
            meTimeAccountMonth.setTextColor(Color.argb(0xff, 0xe0, 0, 0));
        }
        else {
            meTimeAccountMonth.setTextColor(Color.argb(0xff,0,0xd0,0));
        }
        meTimeAccountMonth.setText(timeAccount.getTimeString());
        // set the label with the date of the last roster change for the month pane
        RosterChange rosterChange = mDatabaseAccess.getRosterChange(nd);
        meDateRosterChange.setText(rosterChange.getDate().getDateString("dd.MM.yyyy"));
        // set zero crossing time account
        TDate zeroCrossing = mDatabaseAccess.getZeroCrossing(nd);
        Log.d("zust_mef", "zero crossing relevant date: " + nd.getDateString());
        if (zeroCrossing != null) {
            meZeroCrossing.setText(zeroCrossing.getDateString("dd.MM.yyyy"));
        }
        else { // use date of last roster change
            meZeroCrossing.setText(rosterChange.getDate().getDateString("dd.MM.yyyy"));
        }
        // set roster change time account
        timeAccount = mDatabaseAccess.timeAccountSinceRosterChange(nd);
        if (timeAccount.isNegative()) {
            meTimeAccountRosterChange.setTextColor(Color.argb(0xff, 0xe0, 0, 0));
        }
        else {
            meTimeAccountRosterChange.setTextColor(Color.argb(0xff,0,0xd0,0));
        }
        meTimeAccountRosterChange.setText(timeAccount.getTimeString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads an asset as text and joins its lines with single newlines, with no trailing newline,
     * so lines "a" and "b" become "a\nb". On a read error it logs and returns null. The reader is
     * closed in the finally block whether or not reading succeeds.
     */
    private String loadAssetTextAsString(Context context, String name)
    {
        BufferedReader in = null;
        try
        {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            // Putting the separator before every line except the first normalises the line endings
            // and keeps one from trailing.
            boolean isFirst = true;
            while ((line = in.readLine()) != null)
            {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(line);
            }
            return buf.toString();
        }
        catch (IOException e)
        {
            Log.e(DTAG, "Error opening asset " + name);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.e(DTAG, "Error closing asset " + name);
                }
            }
        }
        return null;
    }

    /**
     * creates the month evaluation html text
     * @param month the specified month
     * @param year the specified year
     * @param print print flag for using the print version of the month evaluation style file
     * @return formatted html text
     */
    private String monthEvaluationHTML(int month, int year, boolean print) {
        // Builds a page over whole weeks, from the week start of the month's first day to the week
        // end of its last day, so days of the neighbouring months appear at the edges. Days after
        // today are skipped entirely. Each calendar week becomes a section with a heading, and the
        // print flag selects which CSS asset is inlined into the page.
        TDate today = new TDate();
        TimeTracking tTracking = new TimeTracking();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.YEAR, year);
        // Calendar.MONTH is zero-based, so month must be too: 1 means February, and
        // getActualMaximum then yields 28 or 29.
        c.set(java.util.Calendar.MONTH, month);
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        TDate sd = new TDate(); // start date
        sd.set(year, month, 1);
        sd.set(sd.weekBegin());
        TDate ed = new TDate(); // end date
        ed.set(year, month, days);
        ed.set(ed.weekEnd());
        // Roster changes are fetched once for the whole displayed span and matched to each day in
        // the loop below.
        ArrayList<RosterChange> rosterChanges = this.mDatabaseAccess.getRosterChanges(null, sd, ed);
        String style = print ?
                loadAssetTextAsString(Objects.requireNonNull(getContext()),
                        "month_evaluation_print.css") :
                loadAssetTextAsString(Objects.requireNonNull(getContext()),
                        "month_evaluation.css");
        // scrollAnchor, defined in this head, is the function onPageFinished calls.
        String html = "<!doctype html>\n" +
                "<html lang=\"de\">\n" +
                "  <head>\n" +
                "    <meta charset=\"UTF-8\" />\n" +
                "    <title>Monatsübersicht</title>\n" +
                "    <style>\n" +
                style +
                "\n    </style>\n" +
                "    <script>\n" +
                "      function scrollAnchor(id) {\n" +
                "        window.location.hash = id;" +
                "}\n" +
                "    </script>\n" +
                "  </head>\n" +
                "  <body>\n";
        // tD is a separate object, so advancing it leaves sd unchanged.
        TDate tD = new TDate(); // runs from the first to the last displayed day
        tD.set(sd);
        boolean isSection = false;
        // 0 means no week has been seen yet, so the first heading opens the first section instead
        // of closing one.
        int lastWeekOfYear = 0;
        int currentWeekOfYear;
        // With these branches every second section after the first gets class pageBreak. The first
        // week opens a plain section and sets pageCount to 1; the second opens a plain one and
        // resets it to 0; the third opens a pageBreak section and sets it to 1; and so on.
        int pageCount = 0; // sections on the current page
        while (ed.after(tD)) {
            currentWeekOfYear = tD.getWeekOfYear();
            // Future days get neither a heading nor a row, so a week that lies entirely in the
            // future produces no section.
            if (!tD.after(today)) { // don't read files at future days
                // tD advances one day at a time, so a change in week number marks the start of a
                // new calendar week.
                if (lastWeekOfYear != currentWeekOfYear) {
                    if (lastWeekOfYear == 0) {
                        html += "    <section>\n";
                        pageCount++;
                        isSection = true;
                    } else {
                        html += "    </section>\n";
                        if (pageCount == 0) {
                            pageCount++;
                            html += "    <section class=\"pageBreak\">\n";
                        } else if (pageCount >= 1) {
                            html += "    <section>\n";
                            pageCount = 0;
                        } else {
                            pageCount++;
                            html += "    <section>\n";
                        }
                    }
                    html += "      <h2 class=\"titleWeekOfYear\">\n";
                    html += "Kalenderwoche " + tD.getDateString("w") + "/" +
                            "<span class=\"yearWeekOfYear\">" + tD.getDateString("YYYY") +
                            "</span></h2>\n";
                    lastWeekOfYear = currentWeekOfYear;
                } // if (lastWeekOfYear
                TimeTracking tt = this.mDatabaseAccess.readTimeTracking(tD); // read time tracking
                if (tt != null) {
                    if (tt.check()) { // time tracking data correct
                        // isMonth lets the cell mark whether a day belongs to the displayed month
                        // or to a neighbouring one shown at the week edges.
                        boolean isMonth = tD.getMonth() == month;
                        html += tt.getDayEvaluationCell(mDatabaseAccess, isMonth);
                    } else {
                        html += tt.getDayEvaluationFailHTML("Datensatz unvollständig oder nicht " +
                                "plausibel!");
                    }
                } else { // tt == null
                    // The single placeholder object is given the current day's date before each
                    // failure row, so the row shows the day that has no data.
                    tTracking.accessDate().set(tD);
                    html += tTracking.getDayEvaluationFailHTML(
                            "Datensatz nicht vorhanden!");
                }
                // Each roster change dated on this day adds a box directly after the day's row.
                if (!rosterChanges.isEmpty()) {
                    for (RosterChange rc : rosterChanges) {
                        if (rc.getDate().equals(tD)) {
                            html += this.rosterChangeHTML(rc);
                        }
                    }
                }
            } // if (!tD.after(today))
            tD.addDay();

        }
        // A section is opened only when at least one day is not in the future, so the closing tag
        // is written only in that case.
        if (isSection) {
            html += "    </section>\n";
        }
        html += "  </body>\n" +
                "</html>\n";

        return html;

    }

    /**
     * creates a table row with a roster change set time account message box
     * @param rosterChange roster change
     * @return html source for a table data fragment
     */
    private String rosterChangeHTML(RosterChange rosterChange) {
        // Builds one row whose hidden day cell carries the date's day and whose content depends on
        // the change type. A set shows the amount the account is reset to and the balance before
        // the reset, computed as the account since the roster change up to its date. An update
        // shows the amount by which the account changes. Any other type gives an empty box.
        String html = "";
        html += "  <div class=\"table\">\n";
        html += "    <div class=\"tablerow\">\n";
        html += "      <div class=\"tabledata tabledataDayHidden\">";
        html += rosterChange.getDate().getDateString("dd");
        html += "</div>\n";
        html += "      <div class=\"tabledata tabledataRosterChange\">\n";
        switch(rosterChange.getType()) {
            case RCT_SET_TIMEACCOUNT:
                html += "<div class=\"contentRosterChangeTitle\">Nulldurchlauf</div>";
                html += "<p>Das Istzeit-Konto wird auf ";
                html += rosterChange.getAmount().getTimeString();
                html += " Stunden zurückgesetzt.</p>";
                TTime timeAccount = this.mDatabaseAccess.timeAccountSinceRosterChange(
                        rosterChange.getDate());
                html += "<p>Der bisherige Kontostand betrug ";
                html += timeAccount.getTimeString();
                html += " Stunden.</p>";
                break;
            case RCT_UPDATE_TIMEACCOUNT:
                html += "<div class=\"contentRosterChangeTitle\">Manueller Dienstplanwechsel</div>";
                html += "<div>Das Istzeit-Konto wird um ";
                html += rosterChange.getAmount().getTimeString();
                html += " Stunden verändert.</div>";
               break;
            default:
                break;
        }
        html += "      </div>\n";
        html += "    </div>\n";
        html += "  </div>\n";
        return html;
    }

    /**
     * Shared by newInstance and onCreate; besides storing the database access it also resets
     * mCurrent.
     */
    private void initialize(DatabaseAccess databaseAccess) {
        mDatabaseAccess = databaseAccess;
        mCurrent.set();
    }

    /**
     * exports the selected month evaluation as predefined file format and file name
     * @param as exported file format (PDF, HTML {@link EXPORT_AS})
     * @return exported file
     */
    private File export(EXPORT_AS as) {
       // A null file name selects the default name pattern.
       return this.export(null, as);
    }

    /**
     * exports the selected month evaluation as specified file format and file name
     * @param fileName optional file name, null: default name pattern applies
     * @param as exported file format (PDF, HTML {@link EXPORT_AS} )
     * @return exported file
     */
    private File export(String fileName, EXPORT_AS as) {
        // Returns null without a context, without WRITE_EXTERNAL_STORAGE granted (no request is
        // made here), when the Export folder under Downloads cannot be created, or when the export
        // fails. mkdir creates only that last folder.
        Context context = getContext();
        if (context == null) return null;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null; // no permission, no export
        }
        File export = null;
        // Files go to an Export folder inside the public Downloads directory.
        String exportPath = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS).toString() + File.separator +
                "Export" + File.separator;
        File dir = new File(exportPath); // uses its own folder
        if (!dir.exists()) {
            if (!dir.mkdir()) { // create export folder
                return null; // error creating export folder
            }
        }
        try {
            switch (as) {
                case EXPORT_PDF:
                    String fileNamePDF;
                    if (fileName == null) { // use default file name
                        // The default name is built from the displayed month: pattern yyyy-MM-
                        // followed by U.pdf, so for March it ends in -03-U.pdf.
                        fileNamePDF = this.mCurrent.getDateString("yyyy-MM-") + "U.pdf";
                    } else {
                        fileNamePDF = fileName + ".pdf";
                    }
                    export = new File(dir, fileNamePDF);
                    // Converts print-style HTML of mCurrent's month; the success toast is shown as
                    // soon as convertToPdf returns.
                    Html2Pdf converter = new Html2Pdf.Companion.Builder()
                            .context(context)
                            .html(monthEvaluationHTML(mCurrent.getMonth(), mCurrent.getYear(),
                            true))
                            .file(export)
                            .build();
                    converter.convertToPdf();
                    Toast.makeText(getContext(), "Monatsübersicht als <" + fileNamePDF +
                                    "> exportiert.",
                            Toast.LENGTH_SHORT).show();
                    break;
                case EXPORT_HTML:
                    // The HTML export also uses the print stylesheet, so it matches the PDF rather
                    // than the on-screen view.
                    String inhalt = monthEvaluationHTML(mCurrent.getMonth(), mCurrent.getYear(),
                            true);
                    String fileNameHTML;
                    if (fileName == null) {
                        fileNameHTML = this.mCurrent.getDateString("yyyy-MM-") + "U.html";
                    } else {
                        fileNameHTML = fileName + ".html";
                    }
                    export = new File(dir, fileNameHTML);
                    // FileOutputStream without append replaces any existing file of the same name.
                    // The finally block closes the stream even when write throws, and that
                    // exception then reaches the catch below.
                    FileOutputStream fos = new FileOutputStream(export);
                    try {
                        // getBytes uses the platform default charset, which is UTF-8 on Android
                        // and matches the page's meta charset.
                        fos.write(inhalt.getBytes());
                    } finally {
                        fos.close();
                    }
                    Toast.makeText(getContext(), "Monatsübersicht als <" + fileNameHTML +
                                    "> exportiert.",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            // A failure is shown to the user, and no file is returned for it.
            e.printStackTrace();
            Toast.makeText(context, "Export fehlgeschlagen.", Toast.LENGTH_SHORT).show();
            export = null;
        }
        return export;
    }

    @Override
    public void onDateAccept(TDate date) {
        // The page is built from the passed date. mCurrent is set afterwards but before
        // setTimeAccount, because that method reads mCurrent.
        meSelect.setText(date.getDateString("MMMM yyyy"));
        meDisplay.loadDataWithBaseURL(null,
                monthEvaluationHTML(date.getMonth(), date.getYear(),
                        false), "text/html; charset=utf-8", "utf-8", null);
        mCurrent.set(date);
        setTimeAccount();
    }

    @Override
    public void onDateReject() {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailed() {
    }
}
