/*
 * Shows the team's finances: a swipeable pager of lists and a block of summary text views, plus a
 * cash graph in one mode. onCreate builds the pages: transactions, sponsoring inventory items and,
 * when isKng() holds, sponsoring shop offers. update() pulls fresh data from the singleton holders
 * into fields before calling the base update. updateUI() pushes those fields into the adapters and
 * recomputes the totals. Clicking an inventory row opens a detail dialog whose use listener
 * activates the item and reloads the data when anything was used.
 */
package de.elvevio.android.kickitout;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import de.elvevio.android.kickitout.adapter.InventoryAdapter;
import de.elvevio.android.kickitout.adapter.ListPagerAdapter;
import de.elvevio.android.kickitout.adapter.ShopItemAdapter;
import de.elvevio.android.kickitout.adapter.TransactionsAdapter;
import de.elvevio.android.kickitout.game.CachedInventory;
import de.elvevio.android.kickitout.game.EventType;
import de.elvevio.android.kickitout.game.ShopHolder;
import de.elvevio.android.kickitout.game.TransactionsHolder;
import de.elvevio.android.kickitout.model.InventoryEntity;
import de.elvevio.android.kickitout.model.Message;
import de.elvevio.android.kickitout.model.ShopItem;
import de.elvevio.android.kickitout.model.Transaction;
import de.elvevio.android.storage.StatisticsStorage;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;
import de.elvevio.android.tools.InventoryEntityUseListener;
import de.elvevio.android.tools.InventoryFilter;
import de.elvevio.android.tools.InventoryItemVisualizer;
import de.elvevio.android.transport.ConnectivityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TransactionsActivity extends BaseKickitoutActivity {

    private ViewPager pager;
    private TransactionsAdapter transactionsAdapter;
    private ListPagerAdapter pagerAdapter;
    private ShopItemAdapter shopAdapter;

    /**
     * Exact inventory entity names shown on the sponsors page; the filter set up in onCreate
     * matches against these strings.
     */
    private static final String[] SPONSORING_PETS = new String[]{"Campaign","Sponsor Contract","Sponsor Event"};
    private InventoryAdapter inventoryAdapter;
    /**
     * Starts as an empty list, unlike inventory and shopItems, which stay null until the first
     * successful load.
     */
    private List<Transaction> transactions = Collections.emptyList();
    private List<InventoryEntity> inventory;
    private List<ShopItem> shopItems;
    private InventoryEntityActivator activator;
    /**
     * Count of inventory entities of type "ICU", handed to the shop adapter on each UI update.
     */
    private int icu;
    /**
     * Set only in the isKng() branch, so it stays null in the other mode, where the shop page does
     * not exist.
     */
    private String shopItemCategory;
    private GraphView graphView;
    /**
     * Refresh action returned by the item detail dialog; updateUI re-runs it so an open dialog
     * shows current values.
     */
    private Runnable updateDlgRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);


        pager = (ViewPager) findViewById(R.id.pager);
        transactionsAdapter = new TransactionsAdapter(this,R.layout.transactionsrow, new ArrayList<Transaction>());
        graphView = (GraphView) findViewById(R.id.graph);

        pagerAdapter = new ListPagerAdapter(this, this);

        pagerAdapter.addPage(transactionsAdapter, getString(R.string.transactions),null);

        inventoryAdapter = new InventoryAdapter(this, R.layout.inventoryrow, new ArrayList<InventoryEntity>());
        // The filter ignores category and subtype and accepts an entity only by its name.
        inventoryAdapter.setInventoryFilter((name, cat, subtype) -> Arrays.asList(SPONSORING_PETS).contains(name));
        pagerAdapter.addPage(inventoryAdapter, getString(R.string.sponsors),null);

        // This mode decides whether the offers page exists and which summary lines are hidden:
        // per-match cash here, salary and sponsoring totals otherwise.
        if(isKng()){
            shopAdapter = new ShopItemAdapter(this,R.layout.shoprow, new ArrayList<ShopItem>());
            shopAdapter.setBuyStringResId(R.string.signup);
            pagerAdapter.addPage(shopAdapter, getString(R.string.offers),null);
            shopItemCategory = "sponsoring";
            vanishView(R.id.TextViewMainMenuCashPerMatch);
        } else {
            vanishView(R.id.TextViewTotalPlayerSalary);
            vanishView(R.id.TextViewTotalSponsoring);
        }
        activator = new InventoryEntityActivator(this);

        // Set after every page is added, so the pager starts with the complete page list.
        pager.setAdapter(pagerAdapter);
    }




    @Override
    protected void update() {
        // If any fetch throws, the later assignments are skipped and those fields keep their
        // previous values, but super.update() still runs.
        try {
            transactions = TransactionsHolder.getInstance().get();
            inventory = CachedInventory.getInstance().getInventory();
            shopItems = ShopHolder.getInstance().get();
            icu = CachedInventory.getInstance().countInventoryEntityByType("ICU");
        } catch(ConnectivityException cx){
            showConnectivityWarningUsingHandler();
        }
        super.update();
    }

    @Override
    protected void updateUI() {
        transactionsAdapter.setTransactions(transactions);
        inventoryAdapter.setInventoryEntities(inventory);
        if(isKng()) {
            shopAdapter.setShopItems(filterShopItems(shopItems,shopItemCategory));
            shopAdapter.setIcu(icu);

            StatisticsStorage storage = new StatisticsStorage(this,team.getScenario());
            DataPoint[] series = storage.readAsDataPoints("cash");
            // Drawn only with at least three points; with fewer, the graph is left as it was.
            if(series.length>2) {

                LineGraphSeries<DataPoint> mSeries = new LineGraphSeries<DataPoint>(series);

                graphView.setVisibility(View.VISIBLE);
                // add data to chart
                graphView.removeAllSeries();
                graphView.addSeries(mSeries);

                // Manual bounds make the x-axis end at the last sample's x value; only the maximum
                // is set here.
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMaxX(mSeries.getHighestValueX());
            }
        }

        TextView cashView = ((TextView) findViewById(R.id.TextViewMainMenuCash));
        cashView.setText(getString(R.string.balance) + ": " + GUITools.formatPrice(team.getCash()));
        // With debt the balance uses the normal text colour; without debt it uses the highlight
        // colour.
        if(CachedInventory.getInstance().hasDebt()){
            cashView.setTextColor(GUITools.KIO_TEXTCOLOR_INT);
        } else {
            cashView.setTextColor(GUITools.KIO_TEXTCOLOR_HIGHLIGHT_INT);
        }


        TextView playerSalaryView = ((TextView) findViewById(R.id.TextViewTotalPlayerSalary));
        final long salarySum = CachedInventory.getInstance().calcTotalSalary();
        playerSalaryView.setText(Html.fromHtml( getString(R.string.transaction_salary) + ": "+ GUITools.addFontTagRed("-"+GUITools.formatPrice(salarySum))+ " /"+getString(isKng() ? R.string.season : R.string.match)));

        // Built with null arguments and used only for its type and subtype category test in the
        // two upkeep sums below.
        InventoryFilter filter = new InventoryItemVisualizer(null, null);

        TextView infraView = ((TextView) findViewById(R.id.TextViewTotalInfrastructure));
        final long infraSum = CachedInventory.getInstance().calcUpkeep(item -> filter.acceptsPhysicalEntityType(item.getPhysicalEntityType(), item.getSubtype(),"infra"));
        infraView.setText(Html.fromHtml( getString(R.string.inventoryfilter_infrastructure) + ": "+ GUITools.addFontTagRed("-"+GUITools.formatPrice(infraSum))+ " /"+getString(R.string.season)));

        TextView personellView = ((TextView) findViewById(R.id.TextViewTotalPersonell));
        final long personellSum = CachedInventory.getInstance().calcUpkeep(item -> filter.acceptsPhysicalEntityType(item.getPhysicalEntityType(), item.getSubtype(),"personell"));
        personellView.setText(Html.fromHtml( getString(R.string.inventoryfilter_personell) + ": "+ GUITools.addFontTagRed("-"+GUITools.formatPrice(personellSum))+ " /"+getString(R.string.season)));

        TextView sponsoringView = ((TextView) findViewById(R.id.TextViewTotalSponsoring));
        final long sponsoringSum = CachedInventory.getInstance().calcTotalCampaignIncome();
        sponsoringView.setText(Html.fromHtml( getString(R.string.transaction_sponsoring) + ":  "+ GUITools.addFontTagGreen(" +"+GUITools.formatPrice(sponsoringSum))+ " /"+getString(R.string.season)));

        TextView totalView = ((TextView) findViewById(R.id.TextViewTotalUpkeep));
        CachedInventory.getInstance().calcTotalUpkeep();
        // Net per season is income minus all three costs, e.g. sponsoring 5000 minus (personnel
        // 1000 + infrastructure 2000 + salary 1500) gives 500, shown as "+500". A negative total
        // gets no added sign and passes true as the red flag; zero shows with no sign.
        final long total = sponsoringSum - (personellSum + infraSum + salarySum);
        totalView.setText(Html.fromHtml( getString(R.string.total_upkeep) + ": "+ GUITools.addFontTagRedOrGreen((total>0?"+":"")+GUITools.formatPrice(total),total<0)));

        TextView cashPerMatchView = ((TextView) findViewById(R.id.TextViewMainMenuCashPerMatch));
        long cashPerMatchValue = TransactionsHolder.getInstance().calcCashPerMatch();
        // Only positive values get an explicit "+"; zero and negative values take the red branch.
        if (cashPerMatchValue > 0)
            cashPerMatchView.setText("+" + GUITools.formatPrice(cashPerMatchValue) + "/" + getString(R.string.match));
        else
            cashPerMatchView.setText(Html.fromHtml(GUITools.addFontTagRed(GUITools.formatPrice(cashPerMatchValue) + "/" + getString(R.string.match))));


        // Only set once a detail dialog has been opened from a list click.
        if(updateDlgRunnable != null){
            runOnUiThread(updateDlgRunnable);
        }

        super.updateUI();
    }
    @Override
    protected void onListItemClick(ListView l, View v, int position,
                                   long id) {

        // Rows without an item under this tag key are ignored.
        InventoryEntity item = (InventoryEntity) v.getTag(R.id.TAGKEY_ITEM);
        if(item != null){
            // Keeps the dialog's refresh runnable so later UI updates can redraw it.
            updateDlgRunnable = DialogTools.showInventoryDetailDialog(this,item,this.listener);
        }
    }

    /**
     * Passed to the detail dialog; its use() is the route by which the dialog activates an entity.
     */
    private InventoryEntityUseListener listener = new InventoryEntityUseListener(){

        @Override
        public int use(InventoryEntity item, int count, String comment, final Runnable onClose) {
            // In the completion callback, events are polled and data reloaded only when some
            // quantity was actually used. onClose runs on the UI thread in every case, so the
            // dialog closes even when nothing was used.
            activator.activate(item, (usedItem, quantityUsed) -> {
                if (quantityUsed > 0) {
                    pollAndHandleEventsNow();
                    TransactionsActivity.this.update();
                }
                runOnUiThread(onClose);
            }, count,comment);

            // Returns 1 whatever quantity is requested; the quantity actually used reaches only
            // the callback above.
            return 1;
        }

    };


    @Override
    protected void onNotificationMessage(Message msg) {
        // Both reload events trigger the same asynchronous refresh; every message, handled here or
        // not, is still passed on to the base class.
        if(msg.what==EventType.RELOAD_INVENTORY){
            updateAsync();
        }
        if(msg.what==EventType.RELOAD_SHOP){
            updateAsync();
        }
        super.onNotificationMessage(msg);
    }
}
