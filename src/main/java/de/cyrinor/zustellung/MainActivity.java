/*
 * Hosts the app's navigation drawer and its fragments, and serves as the single listener for all
 * of their callbacks, forwarding each read or write to one shared DbAccess. Fragments call the
 * listener methods, which create empty model objects, let DbAccess fill them and apply defaults
 * when nothing is stored. The account balance is rebuilt day by day in getAccount, starting from
 * the latest reset entry and adding each day's tracking balance, update entries and, on Sundays
 * under a replacement contract, the stored weekly entry that trackingWrite refreshes. mDbAccess
 * must exist before any callback, so onCreate creates it first; most helper methods are
 * synchronized on the activity.
 */
package de.cyrinor.zustellung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import de.cyrinor.zustellung.date.TDate;
import de.cyrinor.zustellung.date.TDatePeriod;
import de.cyrinor.zustellung.db.DbAccess;
import de.cyrinor.zustellung.personal.AnnualAccount;
import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.personal.Person;
import de.cyrinor.zustellung.roster.DeliveryArea;
import de.cyrinor.zustellung.roster.Roster;
import de.cyrinor.zustellung.roster.RosterTree;
import de.cyrinor.zustellung.time.TTime;
import de.cyrinor.zustellung.tracking.Absences;
import de.cyrinor.zustellung.tracking.AccountEntry;
import de.cyrinor.zustellung.tracking.ResetAccount;
import de.cyrinor.zustellung.tracking.Tracking;
import de.cyrinor.zustellung.ui.annual.AnnualEditFragment;
import de.cyrinor.zustellung.ui.annual.AnnualFragment;
import de.cyrinor.zustellung.ui.dbimport.ImportFragment;
import de.cyrinor.zustellung.ui.personal.EmploymentContractEditFragment;
import de.cyrinor.zustellung.ui.personal.EmploymentContractFragment;
import de.cyrinor.zustellung.ui.personal.PersonalFragment;
import de.cyrinor.zustellung.ui.resets.ResetAccountEditFragment;
import de.cyrinor.zustellung.ui.resets.ResetAccountFragment;
import de.cyrinor.zustellung.ui.roster.RosterEditFragment;
import de.cyrinor.zustellung.ui.roster.RosterFragment;
import de.cyrinor.zustellung.ui.tracking.TrackingFragment;
import de.cyrinor.zustellung.ui.tracking.TrackingInfoFragment;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements TrackingFragment.TrackingFragmentListener,
                                                               RosterFragment.RosterFragmentListener,
                                                               RosterEditFragment.RosterEditFragmentListener,
                                                               PersonalFragment.NewPersonalFragmentListener,
                                                               EmploymentContractFragment.ContractListener,
                                                               EmploymentContractEditFragment.EditContractListener,
                                                               ResetAccountFragment.ResetAccountListener,
                                                               ResetAccountEditFragment.ResetAccountEditListener,
                                                               TrackingInfoFragment.TrackingInfoListener,
                                                               ImportFragment.ImportListener,
                                                               AnnualFragment.AnnualListener,
                                                               AnnualEditFragment.AnnualEditListener
{
    /**
     * Built once in onCreate and reused by onSupportNavigateUp, so both agree on which
     * destinations are top level.
     */
    private AppBarConfiguration mAppBarConfiguration;

    /**
     * Sole access path to the database for every listener and helper; assigned at the start of
     * onCreate.
     */
    private DbAccess   mDbAccess;
    /**
     * Overlay toggled by setBusy; background work reaches it only through post, so it is changed
     * on the UI thread.
     */
    private RelativeLayout mBusyLayout;

    /**
     * DTAG is the log tag; DPAT is the pattern handed to getDateString, used only to format dates
     * in log output.
     */
    private final static String DTAG    = "zu_main";
    private final static String DPAT    = "yyyy-MM-dd";

    /**
     * onCreate() lifecycle handler
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Created before the layout is set because the drawer header's version text below already
        // queries it.
        mDbAccess = new DbAccess(this);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mBusyLayout = findViewById(R.id.busyLayout);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);

        // Index 0 is the first header view of the drawer, which holds the main info text.
        View headerView = navigationView.getHeaderView(0);
        TextView mainInfo = headerView.findViewById(R.id.main_Info);
        mainInfo.setText(versionString(mDbAccess));

        // The six listed destinations count as top level: they show the drawer toggle instead of
        // an Up arrow, and setOpenableLayout ties that toggle to the drawer.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_new_personal, R.id.nav_tracking, R.id.nav_roster, R.id.nav_resetaccount, R.id.nav_import, R.id.nav_monthly)
                .setOpenableLayout(drawer)
                .build();

        // Needs the nav host fragment already inflated by setContentView, so this has to come
        // after it.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        // Selecting a drawer menu item navigates to the destination with the matching id.
        NavigationUI.setupWithNavController(navigationView, navController);

        // The busy overlay starts hidden regardless of its state in the layout.
        setBusy(false);
    }

    /**
     * onCreateOptionsMenu() lifecycle handler
     *
     * @param menu options menu to add items to
     * @return options menu created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * onOptionsItemSelected() lifecycle handler
     *
     * @param item menu item selected
     * @return result as of super
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // Only the export item is handled here; every item, export included, is still passed on to
        // super.
        if (id == R.id.action_export)
        {
            Log.d(DTAG,"onOptionsItemSelected() " + id);
            mDbAccess.exportDB(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onSupportNavigateUp() lifecycle handler
     *
     * @return result as of super
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Lets the nav controller open the drawer or pop the back stack first; super runs only
        // when it does not handle Up.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    // Roster - Implementation of listeners

    @Override
    public void onRosterEditWrite(Roster roster, boolean replace) {
        // With replace set the roster is always written; otherwise it is written only when
        // mDbAccess.check returns false.
        if (replace) mDbAccess.write(roster);
        else if (!mDbAccess.check(roster)) mDbAccess.write(roster);
    }

    @Override
    public void onRosterGetList(RosterTree rosterTree) {
        // Fills the caller's tree in place rather than returning a new one.
        mDbAccess.read(rosterTree);
    }

    @Override
    public void onRosterRemove(Roster roster) {
        mDbAccess.remove(roster);
    }

    @Override
    public Roster onRosterEditGet(DeliveryArea deliveryArea, TDate date) {
        // May return null; see getRoster.
        return getRoster(deliveryArea, date);
    }

    /**
     * Read the list of delivery areas assigned to a given day
     *
     * @param date date to retrieve the delivery areas for
     *
     * @return array list starting with a blank entry, followed by the delivery areas assigned to that day
     */
    @Override
    public ArrayList<CharSequence> trackingReadDeliveryAreas(TDate date)
    {
        // Index 0 holds a blank entry of nine spaces, so delivery areas read from the database
        // start at index 1.
        ArrayList<CharSequence> arrayList = new ArrayList<>();
        arrayList.add("         ");
        mDbAccess.read(date, arrayList);
        return arrayList;
    }

    @Override
    public Roster trackingReadRoster(DeliveryArea deliveryArea, TDate date)
    {
        return getRoster(deliveryArea, date);
    }

    /**
     * Retrieve the tracking information for that day. If not available create a new tracking
     * instance and return this new instance.
     *
     * @param date date for the tracking
     *
     * @return Tracking instance either filled from DB or newly created
     */
    @Override
    public Tracking trackingRead(TDate date)
    {
        Tracking tracking = new Tracking();
        
        // When nothing is stored the empty tracking still gets the requested date, so the log
        // below and callers always see a dated object.
        if (!mDbAccess.read(tracking, date)) tracking.setDate(date);
        Log.d(DTAG, "trackingRead() date=" + tracking.getDate().getDateString(DPAT) + " options=" + tracking.getOptions());
        return tracking;
    }

    /**
     * Write tracking information to DB
     *
     * @param tracking tracking information to write
     */
    @Override
    public void trackingWrite(Tracking tracking)
    {
        // A null tracking is ignored; otherwise the tracking is written first, then the weekly
        // account entry of its week, keyed by the week's Sunday.
        if (tracking != null)
        {
            Log.d(DTAG, "trackingWrite() date=" + tracking.getDate().getDateString(DPAT));
            mDbAccess.write(tracking);
            // Recomputes and stores the weekly account entry for the tracking's week; the returned
            // entry is only logged.
            AccountEntry weekly = getTrackingForWeek(tracking.getDate());
            Log.d(DTAG, "trackingWrite() weekly=" + weekly.getWeekly().getTimeString());
        }
    }

    @Override
    public RosterTree trackingReadRosterTree()
    {
        // A non-cancelable dialog stays up while the tree is read on the calling thread and is
        // dismissed once the read returns.
        AlertDialog busy = new AlertDialog.Builder(this).setCancelable(false).show();

        RosterTree rosterTree = new RosterTree();

        mDbAccess.read(rosterTree);

        busy.dismiss();

        return rosterTree;
    }

    @Override
    public ResetAccount trackingReadResetAccount(TDate date)
    {
        ResetAccount resetAccount = new ResetAccount();
        // Read with before set to false; on a miss the caller gets a fresh reset dated on the
        // requested day, with account and last account set through their no-argument setters.
        if (!mDbAccess.read(resetAccount, date, ResetAccount.TYPE.Reset, false))
        {
            resetAccount.setDate(date);
            resetAccount.setAccount();
            resetAccount.setLastAccount();
        }

        return resetAccount;
    }

    @Override
    public Tracking trackingReadPrevious(TDate date)
    {
        boolean foundPrevious = false;
        // The loop steps back before its first read, so the first day checked is the day before.
        TDate actualDate = new TDate(date);
        // Lower bound of the search: the loop gives up once it has stepped back to this date.
        TDate minDate = this.mDbAccess.minTracking();
        Tracking tracking = new Tracking();

        while (!foundPrevious) {
            actualDate.subDay();
            // Only a day that has a stored tracking with no absence counts; missing days and
            // absence days are skipped. Example: called for a Wednesday whose Tuesday is an
            // absence day and whose Monday is a normal workday, it returns Monday's tracking.
            if ((this.mDbAccess.read(tracking, actualDate)) && (tracking.getAbsence() == Absences.ABSENCES.TTAbsenceNone)) {
                foundPrevious = true;
            } else if (!actualDate.after(minDate))
            {
                // Reached when the checked day is on or before the earliest tracking, so the
                // method returns null.
                break;
            }
        }
        return foundPrevious ? tracking : null;
    }

    @Override
    public TTime trackingAccount(TDate date)
    {
        // Zero when no reset entry is found for the date; see getAccount(TDate).
        return getAccount(date);
    }

    @Override
    public TTime trackingInfoAccount(TDate date)
    {
        return getAccount(date);
    }

    @Override
    public ResetAccount trackingInfoReset(TDate date)
    {
        ResetAccount resetAccount = new ResetAccount();

        // The read result is ignored, so on a miss the caller receives a default ResetAccount.
        mDbAccess.read(resetAccount, date, ResetAccount.TYPE.Reset, true);

        return resetAccount;
    }

    @Override
    public Person onPersonalGet() {
        Person person = new Person();
        // The person is filled in place; whether the read succeeded is not passed on.
        mDbAccess.read(person);
        return person;
    }

    @Override
    public void onPersonalWrite(Person person)
    {
        mDbAccess.write(person);
    }

    @Override
    public ArrayList<EmploymentContract> contractGetList()
    {
        ArrayList<EmploymentContract> contractList = new ArrayList<>();
        mDbAccess.readContracts(contractList);
        return contractList;
    }

    @Override
    public void contractRemove(EmploymentContract contract)
    {
        mDbAccess.remove(contract);
    }

    /**
     * Saving a contract also stores a reset entry dated on the contract's start, holding the
     * balance computed up to that day. The balance is computed before the contract itself is
     * written, so it reflects only contracts already in the database.
     */
    @Override
    synchronized public void editContractWrite(EmploymentContract contract)
    {
        ResetAccount resetAccount = new ResetAccount();

        resetAccount.setDate(contract.getDate());
        resetAccount.setAccount(getAccount(contract.getDate()));

        mDbAccess.write(resetAccount);
        mDbAccess.write(contract);
    }

    @Override
    public ArrayList<ResetAccount> resetAccountReadList(ResetAccount.TYPE type)
    {
        ArrayList<ResetAccount> resetAccounts = new ArrayList<>();
        // Reset entries of the given type, read with the flag false; compare getResetAccountList,
        // which passes a null type and true.
        mDbAccess.readResetAccounts(resetAccounts, type, false);
        return resetAccounts;
    }

    @Override
    public void resetAccountRemove(final ResetAccount resetAccount)
    {
        // Shown on the UI thread before the worker starts; hidden again by the worker through
        // post.
        setBusy(true);

        // remove and refactor in the background, hide the busy layout on the UI thread afterwards
        Runnable runnable = new Runnable()
        {
            @Override
            public void run() {
                // Removal and refactor run on the worker thread in this order; the refactor's
                // fault list is discarded here.
                mDbAccess.remove(resetAccount);
                mDbAccess.refactor();
                // Views may only be changed on the UI thread, so hiding the overlay is posted to
                // it.
                mBusyLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        setBusy(false);
                    }
                });
            }
        };

        // A new thread is started for each call and not kept.
        Thread thread = new Thread(runnable);

        thread.start();
    }

    @Override
    public ArrayList<DbAccess.FaultEntry> resetAccountWrite(final ResetAccount resetAccount)
    {
        // Write and refactor run synchronously on the caller's thread, and refactor's fault
        // entries are returned to the caller.
        mDbAccess.write(resetAccount);

        return mDbAccess.refactor();
    }

    @Override
    public void resetAccountRefactor() {
        mDbAccess.refactor();
    }

    /**
     * Must run on the UI thread; GONE, not INVISIBLE, so the hidden overlay takes no layout space.
     */
    public void setBusy(boolean busy)
    {
        if (busy)
        {
            mBusyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mBusyLayout.setVisibility(View.GONE);
        }
    }



    @Override
    public void importFile(File file)
    {
        mDbAccess.importDB(this, file);
    }

    @Override
    public void annualGetTrackings(ArrayList<Tracking> trackingArrayList, TDatePeriod period, Absences.ABSENCES absence)
    {
        // A null list or null period leaves the list untouched; otherwise it is cleared and
        // refilled with the period's trackings for the given absence.
        if (trackingArrayList != null)
        {
            if (period != null)
            {
                trackingArrayList.clear();
                mDbAccess.read(trackingArrayList, period.getBegin(), period.getEnd(), absence);
            }
        }
    }

    @Override
    public TDatePeriod annualGetAnnualAccounts(ArrayList<AnnualAccount> accountArrayList)
    {
        // Spans the earliest to the latest tracking date and is returned even when the list is
        // null.
        TDatePeriod period = new TDatePeriod();

        period.set(mDbAccess.minTracking(), mDbAccess.maxTracking());

        if (accountArrayList != null)
        {
            accountArrayList.clear();
            Log.d(DTAG,"annualAccountGetList() minYear got: " + period.getBegin().getYear() + "(" + period.getBegin().getDateString(DPAT) + ")");
            Log.d(DTAG,"annualAccountGetList() maxYear got: " + period.getEnd().getYear() + "(" + period.getEnd().getDateString(DPAT) + ")");
            // One entry per calendar year, both ends included; tracking data spanning three
            // calendar years yields three entries.
            for (int year = period.getBegin().getYear(); year <= period.getEnd().getYear(); year++)
            {   AnnualAccount annualAccount;
                Log.d(DTAG,"annualAccountGetList() actual year: " + year);
                annualAccount = new AnnualAccount();
                // Annual accounts are keyed by January 1 of their year.
                TDate date = new TDate(year, TDate.JANUARY, 1);
                if (mDbAccess.read(annualAccount, date))
                {
                    annualAccount.setValid(true);
                    Log.d(DTAG,"annualAccountGetList() valid entry");
                }
                else
                {
                    // A year without a stored account still gets an entry, marked invalid and
                    // carrying only its year.
                    annualAccount.setYear(year);
                    annualAccount.setValid(false);
                    Log.d(DTAG,"annualAccountGetList() empty entry");
                }
                // Inserting at the front while years ascend leaves the list in descending order,
                // newest year first.
                accountArrayList.add(0, annualAccount);
            }
        }

        return period;
    }

    @Override
    public AnnualAccount annualGet(TDate date)
    {
        AnnualAccount annualAccount = new AnnualAccount();

        // On a miss the empty account gets the year of the date, so the caller can edit and write
        // it.
        if (!mDbAccess.read(annualAccount, date)) annualAccount.setYear(date);

        return annualAccount;
    }

    @Override
    public void annualEditWrite(AnnualAccount annualAccount)
    {
        mDbAccess.write(annualAccount);
    }

    // Auxiliary methods

    synchronized public ArrayList<Tracking> getMonthlyTrackings(TDate date)
    {
        // Builds one tracking per day for the month widened to whole weeks, from the week start of
        // its first day to the week end of its last day, cut off at today.
        ArrayList<Tracking> trackingArrayList = new ArrayList<>();

        TDate tmpDate = new TDate(date.getYear(), date.getMonth(),1);
        TDate dateBegin = tmpDate.weekBegin();

        tmpDate.set(date.getYear(), date.getMonth(), date.getDaysOfMonth());
        TDate dateEnd = tmpDate.weekEnd();

        // tmpDate now holds today and serves as the cut-off.
        tmpDate.setToToday();
        Log.d(DTAG, "monthlyReadTrackings() begin = " + dateBegin.getDateString(DPAT) + " end = " + dateEnd.getDateString(DPAT));
        // If even the first day lies after today the list stays empty.
        if (!dateBegin.after(tmpDate))
        {
            // no trackings beyond today
            if (dateEnd.after(tmpDate)) dateEnd.set(tmpDate);
            Log.d(DTAG, "monthlyReadTrackings(corrected) begin = " + dateBegin.getDateString(DPAT) + " end = " + dateEnd.getDateString(DPAT));

            // tmpDate becomes the loop cursor, so today's value is no longer needed past this
            // point.
            tmpDate.set(dateBegin);

            for (; !tmpDate.after(dateEnd); tmpDate.addDay())
            {
                Tracking tracking = new Tracking();
                // Days with no stored tracking get a fresh one dated that day, and Sundays are
                // marked with the Sunday absence; the list therefore has one entry per day of the
                // range.
                if (!mDbAccess.read(tracking, tmpDate))
                {
                    tracking.setDate(tmpDate);
                    if (tmpDate.isSunday()) tracking.setAbsence(Absences.ABSENCES.TTAbsenceSunday);
                }
                trackingArrayList.add(tracking);
            }
        }

        Log.d(DTAG, "monthlyReadTrackings() trackings: #" + trackingArrayList.size());

        return trackingArrayList;
    }

    /**
     * Returns null both for an invalid delivery area, without touching the database, and when no
     * roster is stored for the area and date, so callers must handle null.
     */
    synchronized public Roster getRoster(DeliveryArea deliveryArea, TDate date)
    {   Roster roster = null;

        if (deliveryArea.isValid())
        {
            roster = new Roster();
            if (!mDbAccess.read(roster, deliveryArea, date)) roster = null;
        }

        return roster;
    }

    synchronized public TDatePeriod getDataRange()
    {   TDatePeriod datePeriod;
        TDate       minDate;
        TDate       maxDate;

        // Earliest and latest tracking dates stored in the database.
        minDate = mDbAccess.minTracking();
        maxDate = mDbAccess.maxTracking();

        datePeriod = new TDatePeriod();
        datePeriod.set(minDate, maxDate);

        Log.d(DTAG, "getDataRange() min " + datePeriod.getBegin().getDateString(DPAT) + " max " + datePeriod.getEnd().getDateString(DPAT));

        return datePeriod;
    }

    synchronized public ArrayList<ResetAccount> getResetAccountList()
    {   ArrayList<ResetAccount> resetAccountArrayList;

        resetAccountArrayList = new ArrayList<>();

        // Read with a null type and the flag true, unlike resetAccountReadList.
        mDbAccess.readResetAccounts(resetAccountArrayList, null, true);

        return resetAccountArrayList;
    }

    /**
     * Despite the getter name, every call writes the weekly entry to the database as well as
     * returning it.
     */
    synchronized public AccountEntry getTrackingForWeek(TDate date)
    {
        AccountEntry accountEntry = new AccountEntry();
        TDate tmpDate = new TDate(date);
        // Any day other than a Sunday maps to its week start plus six days, the last day of its
        // week; a Sunday is used as it is.
        if (!date.isSunday())
        {
            tmpDate.set(date.weekBegin());
            tmpDate.addDay(6);
        }
        accountEntry.setDate(tmpDate);
        accountEntry.setWeekly(getAccountForWeek(tmpDate));

        mDbAccess.write(accountEntry, DbAccess.ACCOUNTENTRY_Update_Weekly);

        return accountEntry;
    }

    synchronized public EmploymentContract getEmploymentContract(TDate date)
    {   EmploymentContract actualContract = new EmploymentContract();

        // Null when no contract is found for the date.
        if (!mDbAccess.read(actualContract, date)) actualContract = null;

        return actualContract;
    }

    synchronized public TTime getAccountForMonth(TDate begin, TDate end)
    {
        TDate beforeBegin = new TDate(begin);
        beforeBegin.subDay();

        // No starting balance and startSet false, so begin itself is included in the sum.
        return getAccount(begin, end, null, false);
    }

    /**
     * Sums the planned working time of every stored tracking in the week containing aDate, from
     * its week start through six days later; days without a tracking add nothing.
     */
    synchronized public TTime getSummaryTrackingForWeek(TDate aDate)
    {
        TDate begin = aDate.weekBegin();
        TDate end = new TDate(begin);

        end.addDay(6);

        TTime trackingForWeek = new TTime();

        TDate currentDate = new TDate(begin);
        // One Tracking instance is reused for every read of the loop.
        Tracking tracking = new Tracking();

        while (!currentDate.after(end))
        {
            if (mDbAccess.read(tracking, currentDate)) trackingForWeek.add(tracking.planWorkingTime(tracking.planAttendanceTime()));
            currentDate.addDay();
        }
        return trackingForWeek;
    }

    synchronized public TTime getAccountForWeek(TDate aDate)
    {
        TTime trackingForWeek = new TTime();
        EmploymentContract currentContract = new EmploymentContract();

        // Only a replacement contract yields a value: planned week time minus the contract amount,
        // e.g. 22:00 planned against a 20:00 amount gives 2:00. Without a contract, or for other
        // contracts, the result is zero.
        if (mDbAccess.read(currentContract, aDate))
        {
            if (currentContract.getAsReplacement()) {

                trackingForWeek.set(getSummaryTrackingForWeek(aDate));

                Log.d(DTAG, "getAccountForWeek(" + aDate.getDateString(DPAT) + ") tracking=" + trackingForWeek.getTimeString() + " contract=" + currentContract.getAmount().getTimeString());
                trackingForWeek.sub(currentContract.getAmount());
            }
        }

        return trackingForWeek;
    }

    synchronized public TTime getAccountSinceReset(TDate date)
    {
        ResetAccount latestReset = new ResetAccount();

        // Default start is the earliest tracking with a zero balance; a found reset replaces both.
        TDate begin = new TDate(mDbAccess.minTracking());
        TDate end = new TDate(date);

        TTime startingTime = new TTime();

        boolean resetFound = mDbAccess.read(latestReset, date, ResetAccount.TYPE.Reset, true);
        if (resetFound)
        {
            begin.set(latestReset.getDate());
            startingTime.set(latestReset.getAccount());
        }
        // The reset's own day is covered by its account; without a reset the earliest day counts.
        return getAccount(begin, end, startingTime, resetFound);
    }

    /**
     * The before flag is passed straight to the read; on a miss the placeholder is dated on the
     * earliest tracking with its account values set through the no-argument setters.
     */
    synchronized public ResetAccount getResetAccount(TDate date, boolean before)
    {
        ResetAccount resetAccount = new ResetAccount();

        if (!mDbAccess.read(resetAccount, date, ResetAccount.TYPE.Reset, before))
        {
            resetAccount.setDate(mDbAccess.minTracking());
            resetAccount.setAccount();
            resetAccount.setLastAccount();
        }
        return resetAccount;
    }

    /**
     * Walks each day from begin to end inclusive and adds, per day, the tracking balance against
     * its area's roster, any Update-type reset amount and, on Sundays under a replacement
     * contract, the stored weekly entry. Example: starting at 5:00 with startSet, a next day of
     * +0:30 and an update of -1:00 gives 4:30.
     */
    synchronized public TTime getAccount(TDate begin, TDate end, TTime startTime, boolean startSet)
    {
        TTime account = new TTime();
        TDate actualDate = new TDate(begin);
        // With startSet the walk begins at the day after begin.
        if (startSet) actualDate.addDay();
        TDate  today        = new TDate();
        today.setToToday();
        if (startTime != null)
        {
            account.set(startTime);
            Log.d(DTAG, "getAccount() initial " + account.getTimeString());
        }
        else
        {
            Log.d(DTAG, "getAccount() initlal null");
        }

        // These instances are reused for every day of the walk instead of being created per day.
        Tracking      tracking = new Tracking();
        ResetAccount  reset = new ResetAccount();
        AccountEntry  tracker = new AccountEntry();
        EmploymentContract contract = new EmploymentContract();

        while (!actualDate.after(end))
        {
            Log.d(DTAG, "getAccount() " + actualDate.getDateString(DPAT));
            if (mDbAccess.read(tracking, actualDate))
            {
                Roster roster = new Roster();
                // A tracking without a stored roster for its delivery area and day contributes
                // nothing, and neither does a busy one.
                if (mDbAccess.read(roster, tracking.getDeliveryArea(), actualDate))
                {
                    if (!tracking.isBusy())
                    {
                        account.add(tracking.account(roster));
                        Log.d(DTAG, "+-- tracking     " + tracking.account(roster).getTimeString() + " [" + account.getTimeString() + "]");
                    }
                    else Log.d(DTAG, "+-- tracking     busy");
                }
            }
            // Update-type reset entries add their amount on top of the day's tracking.
            if (mDbAccess.read(reset, actualDate, ResetAccount.TYPE.Update, false))
            {
                Log.d(DTAG, "+-- reset type   " + reset.getType());
                account.add(reset.getAccount());
                Log.d(DTAG, "+-- reset update " + reset.getAccount().getTimeString() + " [" + account.getTimeString() + "]");
            }
            // The contract is read only on Sundays; the weekly value added is the one last stored
            // by getTrackingForWeek, not recomputed here.
            if (actualDate.isSunday() && mDbAccess.read(contract, actualDate) && contract.getAsReplacement())
            {
                if (mDbAccess.read(tracker, actualDate))
                {
                    account.add(tracker.getWeekly());
                    Log.d(DTAG, "+-- weekly       " + tracker.getWeekly().getTimeString() + " [" + account.getTimeString() + "]");
                }
            }
            Log.d(DTAG, "+ summary " + account.getTimeString());
            actualDate.addDay();
        }
        return account;
    }

    synchronized public TTime getAccount(TDate aDate)
    {
        ResetAccount resetAccount = new ResetAccount();
        TTime accountValue = new TTime();

        // Counting starts at the day after the found reset, with its account as the opening
        // balance; without one the result stays zero.
        if (mDbAccess.read(resetAccount, aDate, ResetAccount.TYPE.Reset, true))
        {
            accountValue.set(getAccount(resetAccount.getDate(), aDate, resetAccount.getAccount(), true));
        }
        return accountValue;
    }

    /**
     * Build version string for show in the main info
     *
     * @return formatted string for main information
     */
    String  versionString(DbAccess dbAccess)
    {
        StringBuilder       versionString = new StringBuilder();
        PackageInfo         pInfo;

        Context context = getApplicationContext();
        try
        {
            pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            // The result is the package's versionName, a dash and the database version; if the
            // package lookup fails a fixed message is returned instead.
            versionString.append(pInfo.versionName).append("-").append(dbAccess.version());
        } catch (PackageManager.NameNotFoundException e)
        {
            versionString.append("no version information available");
        }

        return versionString.toString();
    }
}
