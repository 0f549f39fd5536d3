/*
 * Shows a loyalty program's rewards as cards in a vertical staggered grid. onViewCreated builds
 * the RecyclerView and its adapter. Each later onDataChanged call hands the adapter the program's
 * reward list and currency, and the adapter then redraws every row. Binding fills a
 * RewardViewHolder with the reward's name, points, optional mixed payment, tier icon, expiry text
 * and stock state. Tier icons can arrive after binding: the row position goes to TierImagesManager
 * as a string tag, and the download callback parses that tag back to refresh the row.
 * onDataChanged needs onViewCreated to have run first, because only onViewCreated creates the
 * adapter.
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
import com.jalmevel.android.common.model.dto.MixedPayment;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.view.custom.GridItemsMarginDecoration;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainRewardsFragment extends MainFragment {

    /**
     * Stays null until onViewCreated, so onDataChanged must not be called before the view exists.
     */
    private ProgramRewardsAdapter adapter;

    public MainRewardsFragment() {}

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_rewards, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.main_rewards_recycler_view);
        // One column count drives both the margin decoration and the layout manager, so the
        // spacing matches the number of columns.
        int columnsCount = getResources().getInteger(R.integer.grid_columns);

        recyclerView.addItemDecoration(new GridItemsMarginDecoration(getContext(), R.dimen.venue_card_margin, columnsCount));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnsCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter = new ProgramRewardsAdapter(getContext());
        // Stable ids come from getItemId, which returns each reward's id, so ids must be distinct
        // within one list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDataChanged(Program program, Business business, boolean offline) {
        // Replaces the adapter's whole data set; the adapter keeps the list it is given rather
        // than copying it.
        adapter.onDataChanged(program.getRewards(), program.getCurrency());
    }

    /**
     * Also acts as the listener for tier image downloads, so it can refresh a row once its icon is
     * ready.
     */
    private class ProgramRewardsAdapter extends ProgramDetailsAdapter<RewardViewHolder, Reward> implements ImageDownloadListener {

        private List<Reward> rewards = new ArrayList<>();
        /**
         * Used as the unit after a mixed-payment amount; it is null until the first onDataChanged,
         * and rows only exist after that call.
         */
        private String currency;
        private String pointsString;
        /**
         * Stays null if construction below fails; setTierImage then hides the tier icon instead of
         * calling it.
         */
        private TierImagesManager tierImagesManager;

        ProgramRewardsAdapter(Context context) {

            pointsString = context.getString(R.string.points_abbreviation);


            // Any failure here is only printed, so the adapter still shows rewards, just without
            // tier icons.
            try {
                SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
                TerminalStorageFactory terminalStorageFactory = TerminalStorageFactory.getInstance(context);
                this.tierImagesManager = new TierImagesManager(terminalStorageFactory, settingsStorage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rewardView = inflater.inflate(R.layout.card_reward, parent, false);
            final RewardViewHolder viewHolder = new RewardViewHolder(rewardView);

            // The button's selected state records whether the description is open, and each click
            // flips it and shows or hides the description.
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isOpen = !v.isSelected();
                    v.setSelected(isOpen);
                    int visibility = isOpen ? View.VISIBLE : View.GONE;
                    viewHolder.descriptionTextView.setVisibility(visibility);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RewardViewHolder holder, int position) {
            Reward reward = rewards.get(position);

            // A recycled card may still be open from another entry, so each bind starts closed.
            holder.infoButton.setSelected(false);
            holder.descriptionTextView.setVisibility(View.GONE);
            addInfoBoxAnimation(holder.descriptionTextView);

            holder.descriptionTextView.setText(reward.getName());

            holder.titleTextView.setText(reward.getName());
            int points = reward.getPoints();
            // For example, 120 points renders as "120" followed by the points_abbreviation string
            // in small type.
            Gui.setHtml(holder.pointsTextView, points + " <small>" + pointsString + "</small>");

            MixedPayment mixedPayment = reward.getMixedPayment();

            if (mixedPayment != null) {
                holder.mixPaymentLayout.setVisibility(View.VISIBLE);
                // Whole amounts drop the decimal part: 5.0 becomes "5 <small>currency</small>",
                // while 5.5 is shown as "5.5".
                if(mixedPayment.getMixedPaymentAmount() % 1 == 0) {
                    Gui.setHtml(holder.mixPaymentAmountTextView, (int)mixedPayment.getMixedPaymentAmount() + " <small>" + currency + "</small>");
                } else {
                    Gui.setHtml(holder.mixPaymentAmountTextView, mixedPayment.getMixedPaymentAmount() + " <small>" + currency + "</small>");
                }
                Gui.setHtml(holder.mixPaymentPointsTextView, mixedPayment.getMixedPaymentPoints() + " <small>" + pointsString + "</small>");
            } else {
                // Hidden explicitly so a recycled card that last showed a mixed payment does not
                // keep it.
                holder.mixPaymentLayout.setVisibility(View.GONE);
            }

            // The position goes along as the download tag so the callback knows which row to
            // refresh.
            setTierImage(holder, position, reward);

            Spanned expirationTimeTextHtml = TimeUtil.getExpirationTimeTextHtml(holder.context, reward.getActiveTo(), R.color.text_popup_accent);
            holder.expirationTextView.setText(expirationTimeTextHtml);

            // The out-of-stock overlay covers any reward that is not available.
            holder.outOfStockView.setVisibility(reward.isAvailable() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        @Override
        public long getItemId(int position) {
            return rewards.get(position).getId();
        }

        @Override
        public void onImageDownloaded(Bitmap image, URL imageUrl, String positionStr) {
            // positionStr is the tag set in setTierImage; this calls the int overload, which
            // rebinds that row and so asks the manager for the tier image again.
            notifyItemChanged(Integer.parseInt(positionStr));
        }

        /**
         * tierImage stays null when the manager returns nothing or throws NoThumbnailException;
         * the view is then cleared but kept visible.
         */
        private void setTierImage(RewardViewHolder holder, int position, Reward reward) {

            // Only non-generated tiers with icon thumbnails get an icon, and only their first
            // thumbnail is used.
            if (reward.getTier() != null && !reward.getTier().isGenerated()
                    && !reward.getTier().getTierIconThumbnails().isEmpty() && tierImagesManager != null) {
                Bitmap tierImage = null;

                try {
                    // Passing this registers the adapter for the download callback, and the row
                    // position is the tag the callback receives.
                    tierImage = tierImagesManager.getTierImage(holder.itemView.getContext(), reward.getTier().getTierIconThumbnails().get(0), String.valueOf(position), this);
                } catch (NoThumbnailException e) {
                    e.printStackTrace();
                }

                holder.tierImageView.setImageBitmap(tierImage);
                holder.tierImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the card layout.
                holder.tierImageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Swaps in the new list and currency together, then redraws every row, because positions
         * and ids may have changed.
         */
        void onDataChanged(List<Reward> rewards, String currency) {
            this.rewards = rewards;
            this.currency = currency;
            notifyDataSetChanged();
        }

        @Override
        public void setData(List data) {

        }

        @Override
        public void notifyItemChanged(Reward item) {

        }
    }

    /**
     * Looks up each card view once when the holder is created, so binding only sets values on the
     * cached views.
     */
    public class RewardViewHolder extends CustomViewHolder {

        protected Context context;
        protected View cardLayout;
        protected View headerLayout;
        protected View contentLayout;
        protected TextView titleTextView;
        protected TextView pointsTextView;
        protected View mixPaymentLayout;
        protected TextView mixPaymentAmountTextView;
        protected TextView mixPaymentPointsTextView;
        protected ImageView imageView;
        protected ImageView tierImageView;
        protected View outOfStockView;
        protected TextView expirationTextView;
        protected View infoButton;
        protected TextView descriptionTextView;

        public RewardViewHolder(View itemView) {
            super(itemView);

            // Kept for TimeUtil, which needs a context to build the expiry text.
            context = itemView.getContext();

            cardLayout = itemView;
            headerLayout = itemView.findViewById(R.id.card_reward_header_layout);
            contentLayout = itemView.findViewById(R.id.card_reward_content_layout);
            titleTextView = (TextView) itemView.findViewById(R.id.card_reward_name);
            pointsTextView = (TextView) itemView.findViewById(R.id.card_reward_points);
            mixPaymentLayout = itemView.findViewById(R.id.card_reward_mix_payment_layout);
            mixPaymentAmountTextView = (TextView) itemView.findViewById(R.id.card_reward_mix_payment_amount);
            mixPaymentPointsTextView = (TextView) itemView.findViewById(R.id.card_reward_mix_payment_points);
            imageView = (ImageView) itemView.findViewById(R.id.card_reward_image);
            tierImageView = (ImageView) itemView.findViewById(R.id.card_reward_tier);
            outOfStockView = itemView.findViewById(R.id.card_reward_out_of_stock);
            expirationTextView = (TextView) itemView.findViewById(R.id.card_reward_expiration);
            infoButton = itemView.findViewById(R.id.card_reward_info_button);
            descriptionTextView = (TextView) itemView.findViewById(R.id.card_reward_description);
        }
    }
}
