/*
 * Shows a program's promo items and its products as two separate card grids, each with its own
 * heading and ProgramItemsAdapter. onViewCreated only looks up the views and creates the adapters.
 * Each onDataChanged call hands both lists to their adapters and shows or hides the headings, and
 * on the first call it also sets up each grid and attaches its adapter. A card shows the item's
 * name, points, price in the program currency, tier icon, expiration and out-of-stock marker, plus
 * an info button that opens or closes a description. Tier icons load asynchronously and refresh
 * their card by adapter position.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevel.android.common.adapter.CustomViewHolder;
import com.jalmevel.android.common.adapter.ProgramDetailsAdapter;
import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.manager.TierImagesManager;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.view.custom.GridItemsMarginDecoration;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainProductItemsFragment extends MainFragment {

    private RecyclerView promoItemsRecyclerView;
    private RecyclerView productItemsRecyclerView;
    private View promoItemHeading;
    private View productItemsHeading;

    /**
     * The product adapter receives the program currency; the promo adapter is only ever filled
     * through the one-argument onDataChanged.
     */
    private ProgramItemsAdapter productItemsAdapter;
    private ProgramItemsAdapter promoItemsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_product_items, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promoItemsRecyclerView = (RecyclerView) view.findViewById(R.id.main_promo_items_recycler_view);
        productItemsRecyclerView = (RecyclerView) view.findViewById(R.id.main_product_items_recycler_view);
        promoItemHeading = view.findViewById(R.id.main_promo_items_heading);
        productItemsHeading = view.findViewById(R.id.main_product_items_heading);

        // Both adapters are created here but attached only in onDataChanged; stable ids are set
        // now because they must be set before attachment.
        promoItemsAdapter = new ProgramItemsAdapter(getContext());
        promoItemsAdapter.setHasStableIds(true);

        productItemsAdapter = new ProgramItemsAdapter(getContext());
        productItemsAdapter.setHasStableIds(true);
    }

    @Override
    public void onDataChanged(Program program, Business business, boolean isOffline) {

        // An empty promo list hides its heading with GONE, but the list is still handed to the
        // adapter so old cards are cleared.
        boolean hasPromoItems = !Is.empty(program.getPromoItems());
        promoItemHeading.setVisibility(hasPromoItems ? View.VISIBLE : View.GONE);
        // The one-argument overload sets no currency, so the promo adapter's currency keeps its
        // initial null value.
        promoItemsAdapter.onDataChanged(program.getPromoItems());

        // Attaching only once keeps later data pushes from adding another margin decoration each
        // time. Because attachment follows the data hand-over, the first holders are created with
        // the currency already set.
        if (promoItemsRecyclerView.getAdapter() == null) {
            setRecyclerView(promoItemsRecyclerView, promoItemsAdapter);
        }

        boolean hasProducts = !Is.empty(program.getProducts());
        productItemsHeading.setVisibility(hasProducts ? View.VISIBLE : View.GONE);
        productItemsAdapter.onDataChanged(program.getProducts(), program.getCurrency());

        if (productItemsRecyclerView.getAdapter() == null) {
            setRecyclerView(productItemsRecyclerView, productItemsAdapter);
        }

    }

    /**
     * Makes the list visible and gives it the same grid setup as the discounts screen; the adapter
     * is attached last, after the layout manager is in place.
     */
    private void setRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setVisibility(View.VISIBLE);
        int columnsCount = getResources().getInteger(R.integer.grid_columns);
        recyclerView.addItemDecoration(new GridItemsMarginDecoration(getContext(), R.dimen.venue_card_margin, columnsCount));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnsCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(adapter);
    }

    private class ProgramItemsAdapter extends ProgramDetailsAdapter<ItemsViewHolder, MerchantItem> implements ImageDownloadListener {

        private List<MerchantItem> items = new ArrayList<>();
        private String currency;
        /**
         * Read once from resources and appended to every points label.
         */
        private String pointsString;
        private TierImagesManager tierImagesManager;

        /**
         * If building the storage throws, the error is only printed, tierImagesManager stays null
         * and every card hides its tier icon.
         */
        ProgramItemsAdapter(Context context) {
            pointsString = context.getString(R.string.points_abbreviation);

            try {
                SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
                TerminalStorageFactory terminalStorageFactory = TerminalStorageFactory.getInstance(context);

                tierImagesManager = new TierImagesManager(terminalStorageFactory, settingsStorage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public ItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
            final ItemsViewHolder viewHolder = new ItemsViewHolder(view);
            // The price is hidden once, when the holder is created, if the currency is empty at
            // that moment; onBindViewHolder never changes this, so the holder keeps that state for
            // its whole life.
            if(Is.empty(currency)) {
                viewHolder.paymentAmount.setVisibility(View.GONE);
            }

            // Set once per holder. The listener captures the holder, so it always toggles the
            // description of the card it belongs to, whatever item is bound there now.
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The expanded state lives in the button's selected flag. onBindViewHolder
                    // resets it, so a recycled card starts closed.
                    boolean selected = !view.isSelected();
                    view.setSelected(selected);

                    int visibility = selected ? View.VISIBLE : View.GONE;
                    viewHolder.descriptionTextView.setVisibility(visibility);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ItemsViewHolder holder, int position) {
            MerchantItem item = items.get(position);

            boolean active = item.isEnabled();

            // A recycled card may still be open from another entry, so each bind starts closed.
            holder.infoButton.setSelected(false);
            holder.descriptionTextView.setVisibility(View.GONE);
            addInfoBoxAnimation(holder.descriptionTextView);
            holder.descriptionTextView.setText(item.getName());

            holder.titleTextView.setText(item.getName());
            int points = item.getPoints();
            // For example, 150 points produce "150" followed by the points abbreviation in small
            // type; zero or negative points hide the label.
            Gui.setHtml(holder.pointsTextView, points + " <small>" + pointsString + "</small>");
            holder.pointsTextView.setVisibility(points > 0 ? View.VISIBLE : View.GONE);
            // A whole amount such as 12.0 is shown as 12 through the int cast, while 12.5 is shown
            // as 12.5; both are followed by the currency in small type.
            if (item.getAmount() % 1 == 0) {
                Gui.setHtml(holder.paymentAmount, (int) item.getAmount() + " <small>" + currency + "</small>");
            } else {
                Gui.setHtml(holder.paymentAmount, item.getAmount() + " <small>" + currency + "</small>");
            }

            setTierImage(holder, position, item);
            Spanned expirationHtml = TimeUtil.getExpirationTimeTextHtml(holder.context,
                    item.getActiveTo(), R.color.text_popup_accent);
            holder.expirationTextView.setText(expirationHtml);

            // The out-of-stock marker is shown exactly when the item is not enabled.
            int outOfStockVisibility = active ? View.GONE : View.VISIBLE;
            holder.outOfStockView.setVisibility(outOfStockVisibility);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // With stable ids on, each item's id must be unique within its list.
            return items.get(position).getId();
        }

        /**
         * Items enter only through the onDataChanged overloads; this override and the MerchantItem
         * overload of notifyItemChanged leave the adapter unchanged.
         */
        @Override
        public void setData(List<MerchantItem> items) {

        }

        @Override
        public void notifyItemChanged(MerchantItem item) {

        }

        // The download tag carries the adapter position of the card to refresh
        @Override
        public void onImageDownloaded(Bitmap bitmap, URL url, String id) {
            // The parsed tag selects the int overload inherited from RecyclerView.Adapter, which
            // rebinds that position and calls setTierImage again.
            notifyItemChanged(Integer.parseInt(id));
        }

        private void setTierImage(ItemsViewHolder holder, int position, MerchantItem item) {

            // Checks the tier for null before reading its fields. INVISIBLE keeps the icon's
            // space, so cards with and without a tier keep the same layout.
            if (item.getTier() == null || item.getTier().isGenerated()
                    || item.getTier().getTierIconThumbnails().isEmpty() || tierImagesManager == null) {
                holder.tierImageView.setVisibility(View.INVISIBLE);
                return;
            }

            Bitmap tierImage = null;
            try {
                tierImage = tierImagesManager.getTierImage(holder.itemView.getContext(),
                        item.getTier().getTierIconThumbnails().get(0), String.valueOf(position), this);

            } catch (NoThumbnailException e) {
                e.printStackTrace();
            }
            // After a NoThumbnailException, tierImage is still null, so the view is cleared but
            // left visible.
            holder.tierImageView.setImageBitmap(tierImage);
            holder.tierImageView.setVisibility(View.VISIBLE);
        }

        /**
         * Replaces only the list and keeps whatever currency was set before.
         */
        public void onDataChanged(List<MerchantItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Replaces the list and the currency together, then rebinds every card so prices use the
         * new currency.
         */
        public void onDataChanged(List<MerchantItem> items, String currency) {
            this.items = items;
            this.currency = currency;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up all the card's child views once when the holder is created; binding only sets
     * values on them.
     */
    private class ItemsViewHolder extends CustomViewHolder {
        protected View cardLayout;
        protected View headerLayout;
        protected View contentLayout;
        protected TextView titleTextView;
        protected TextView pointsTextView;
        protected TextView paymentAmount;
        protected ImageView imageView;
        protected ImageView tierImageView;
        protected View outOfStockView;
        protected TextView expirationTextView;
        protected View infoButton;
        protected TextView descriptionTextView;
        protected Context context;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            // Used during binding to build the expiration text.
            context = itemView.getContext();
            cardLayout = itemView;
            headerLayout = itemView.findViewById(R.id.card_item_header_layout);
            contentLayout = itemView.findViewById(R.id.card_item_content_layout);
            titleTextView = (TextView) itemView.findViewById(R.id.card_item_name);
            pointsTextView = (TextView) itemView.findViewById(R.id.card_item_points);
            paymentAmount = (TextView) itemView.findViewById(R.id.card_item_payment_amount);
            imageView = (ImageView) itemView.findViewById(R.id.card_item_image);
            tierImageView = (ImageView) itemView.findViewById(R.id.card_item_tier);
            outOfStockView = itemView.findViewById(R.id.card_item_out_of_stock);
            expirationTextView = (TextView) itemView.findViewById(R.id.card_item_expiration);
            infoButton = itemView.findViewById(R.id.card_item_info_button);
            descriptionTextView = (TextView) itemView.findViewById(R.id.card_item_description);
        }
    }
}
