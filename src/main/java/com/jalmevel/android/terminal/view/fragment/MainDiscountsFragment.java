/*
 * Shows the program's discounts as cards in a staggered grid. onViewCreated builds the grid and
 * its ProgramDiscountsAdapter, and the discount list and currency arrive later through
 * onDataChanged, which the MainFragment base calls once the activity exists. Each bound card shows
 * the discount name, a tier icon, a nested list of discount ranges priced in the shared currency,
 * and an expiration line. Tier icons can arrive asynchronously: the card's adapter position is
 * sent as the download tag, and the download callback turns it back into a position and refreshes
 * that one card.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevel.android.common.adapter.CustomViewHolder;
import com.jalmevel.android.common.adapter.DiscountRangeAdapter;
import com.jalmevel.android.common.adapter.ProgramDetailsAdapter;
import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.manager.TierImagesManager;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Discount;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.view.custom.GridItemsMarginDecoration;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The MainFragment base pushes the activity's data into onDataChanged from onActivityCreated,
 * after onViewCreated has run, so the adapter already exists when data first arrives.
 */
public class MainDiscountsFragment extends MainFragment {

    /**
     * Set in onViewCreated; onDataChanged dereferences it, so data must never be pushed before the
     * view is created.
     */
    private ProgramDiscountsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_discounts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.main_discounts_recycler_view);

        // The column count comes from a resource, so it can differ between configurations; the
        // same value goes to both the decoration and the layout manager so the margins line up
        // with the columns.
        int columnsCount = getResources().getInteger(R.integer.grid_columns);
        recyclerView.addItemDecoration(new GridItemsMarginDecoration(getContext(), R.dimen.venue_card_margin, columnsCount));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnsCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter = new ProgramDiscountsAdapter(getContext());
        // Stable ids must be switched on before setAdapter, because RecyclerView rejects the
        // change once the adapter has observers; the ids come from getItemId below.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
     }

    @Override
    public void onDataChanged(Program program, Business business, boolean offline) {
        // Hands over the program's discount list and currency together; program must be non-null
        // here.
        adapter.onDataChanged(program.getDiscounts(), program.getCurrency());
    }

    /**
     * The adapter is also the download listener, so a finished tier-icon download calls back into
     * the adapter that asked for it.
     */
    private class ProgramDiscountsAdapter extends ProgramDetailsAdapter<DiscountViewHolder, Discount> implements ImageDownloadListener {

        /**
         * Starts empty so getItemCount is 0 before the first data push; onDataChanged later
         * replaces this reference with the caller's list rather than copying it.
         */
        private List<Discount> discounts = new ArrayList<>();
        /**
         * Stays null until the first onDataChanged and is handed to every nested
         * DiscountRangeAdapter built during binding.
         */
        private String currency;
        private TierImagesManager tierImagesManager;

        /**
         * If building the storage throws, the error is only printed and tierImagesManager stays
         * null; the cards then show no tier icon.
         */
        ProgramDiscountsAdapter(Context context) {

            try {
                SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
                TerminalStorageFactory terminalStorageFactory = TerminalStorageFactory.getInstance(context);

                tierImagesManager = new TierImagesManager(terminalStorageFactory, settingsStorage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_discount, parent, false);
            return new DiscountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DiscountViewHolder holder, int position) {
            // A holder is recycled across different discounts, so each bind rebuilds everything
            // the card shows, including a fresh layout manager and range adapter for the nested
            // list.
            Discount discount = discounts.get(position);

            holder.titleTextView.setText(discount.getName());
            setTierImage(holder, position, discount);

            holder.rangesRecyclerView.setLayoutManager(new LinearLayoutManager(holder.context, LinearLayoutManager.VERTICAL, false));
            // The nested adapter gets the current currency at bind time, so a currency change
            // takes effect on cards only after notifyDataSetChanged rebinds them.
            DiscountRangeAdapter ranges = new DiscountRangeAdapter(discount.getDiscountRanges(), currency);
            holder.rangesRecyclerView.setAdapter(ranges);

            // The expiration text is built from the discount's activeTo value and highlighted with
            // the accent color resource.
            Spanned expirationHtml = TimeUtil.getExpirationTimeTextHtml(holder.context, discount.getActiveTo(), R.color.text_popup_accent);
            holder.expirationTextView.setText(expirationHtml);
        }

        @Override
        public int getItemCount() {
            return discounts.size();
        }

        @Override
        public long getItemId(int position) {
            // With stable ids on, each discount's id must be unique within the list, or
            // RecyclerView cannot tell the cards apart during updates.
            return discounts.get(position).getId();
        }

        /**
         * Data enters this adapter only through onDataChanged; this override and the Discount
         * overload of notifyItemChanged below leave the adapter unchanged.
         */
        @Override
        public void setData(List<Discount> discounts) {

        }

        @Override
        public void notifyItemChanged(Discount discount) {

        }

        // The download tag carries the adapter position of the card to refresh
        @Override
        public void onImageDownloaded(Bitmap bitmap, URL url, String id) {
            // The parsed tag selects the int overload inherited from RecyclerView.Adapter, not the
            // Discount overload above; rebinding that position runs setTierImage again for the
            // card.
            notifyItemChanged(Integer.parseInt(id));
        }

        private void setTierImage(DiscountViewHolder holder, int position, Discount discount) {

            // The null check on the tier must come first because the later tests dereference it.
            // INVISIBLE, not GONE, keeps the icon's space so cards without a tier keep the same
            // layout.
            if (discount.getTier() == null || discount.getTier().isGenerated()
                    || discount.getTier().getTierIconThumbnails().isEmpty() || tierImagesManager == null) {
                holder.tierImageView.setVisibility(View.INVISIBLE);
                return;
            }

            Bitmap tierImage = null;
            try {
                // Only the first thumbnail is used. The position string is the download tag that
                // onImageDownloaded reads back.
                tierImage = tierImagesManager.getTierImage(holder.itemView.getContext(),
                        discount.getTier().getTierIconThumbnails().get(0), String.valueOf(position), this);

            } catch (NoThumbnailException e) {
                e.printStackTrace();
            }
            // If NoThumbnailException was thrown, tierImage is still null, so the view is cleared
            // but stays visible.
            holder.tierImageView.setImageBitmap(tierImage);
            holder.tierImageView.setVisibility(View.VISIBLE);
        }

        void onDataChanged(List<Discount> discounts, String currency) {
            // Replaces the whole list and refreshes every card, since no per-item diff is
            // computed.
            this.discounts = discounts;
            this.currency = currency;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the card's child views once when the holder is created, so binding only sets values
     * on them.
     */
    public class DiscountViewHolder extends CustomViewHolder {
        protected View cardLayout;
        protected TextView titleTextView;
        protected ImageView tierImageView;
        protected RecyclerView rangesRecyclerView;
        protected TextView expirationTextView;
        /**
         * The item view's context, used during binding for the nested layout manager and the
         * expiration text.
         */
        protected Context context;

        public DiscountViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView;
            titleTextView = (TextView) itemView.findViewById(R.id.card_discount_title);
            tierImageView = (ImageView) itemView.findViewById(R.id.card_discount_tier);
            rangesRecyclerView = (RecyclerView) itemView.findViewById(R.id.card_discount_ranges_recycler_view);
            expirationTextView = (TextView) itemView.findViewById(R.id.card_discount_expiration);
            context = itemView.getContext();
        }
    }

}
