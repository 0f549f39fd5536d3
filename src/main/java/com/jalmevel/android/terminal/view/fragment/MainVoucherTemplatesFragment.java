/*
 * Shows the program's voucher templates as cards in a staggered grid. The host calls onDataChanged
 * with a Program, and the adapter takes that program's templates and currency and rebinds every
 * card. Each card shows a price (an amount in the currency, points, both joined by a plus marker,
 * or a free label), an expiration or disabled note, an out-of-stock marker and a description that
 * the info button opens and closes. A tier icon comes from TierImagesManager, passing the card
 * position as the tag. The download callback parses that tag to refresh the card.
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
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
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

public class MainVoucherTemplatesFragment extends MainFragment {
    /**
     * Created in onViewCreated, so onDataChanged must not run before the view exists.
     */
    private ProgramVoucherTemplatesAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_voucher_templates,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same view that was passed in, looked up through getView().
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(
                R.id.main_voucher_templates_recycler_view);

        // One column count serves both the margin decoration and the layout manager, so the
        // margins line up with the columns.
        final int columns = getResources().getInteger(R.integer.grid_columns);
        recyclerView.addItemDecoration(new GridItemsMarginDecoration(getContext(),
                R.dimen.venue_card_margin, columns));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(columns,
                StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter = new ProgramVoucherTemplatesAdapter(getContext());
        // Ids come from getItemId, which returns each template's id, so the ids must be unique
        // within the list.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDataChanged(Program program, Business business, boolean offlineMode) {
        // Business and the offline flag are ignored; only the templates and the currency are used.
        adapter.onDataChanged(program.getVoucherTemplates(), program.getCurrency());
    }

    private class ProgramVoucherTemplatesAdapter extends ProgramDetailsAdapter<VoucherTemplatesViewHolder,
            VoucherTemplate> implements ImageDownloadListener{
        private List<VoucherTemplate> voucherTemplates = new ArrayList<>();
        private String currency;
        private String pointsString;
        private String freeString;
        /**
         * Stays null if the setup below throws; setTierImage then hides the tier icon.
         */
        private TierImagesManager tierImagesManager;

        ProgramVoucherTemplatesAdapter(final Context context) {
            this.pointsString = context.getString(R.string.points_abbreviation);
            this.freeString = context.getString(R.string.free);
            try {
                SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
                TerminalStorageFactory storageFactory = TerminalStorageFactory.getInstance(context);
                this.tierImagesManager = new TierImagesManager(storageFactory, settingsStorage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Left empty; data arrives through onDataChanged instead.
         */
        @Override
        public void setData(List<VoucherTemplate> data) {
        }

        /**
         * Left empty; the image callback uses RecyclerView's notifyItemChanged(int) instead.
         */
        @Override
        public void notifyItemChanged(VoucherTemplate item) {
        }

        @Override
        public VoucherTemplatesViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View cardLayout = inflater.inflate(R.layout.card_voucher_template,
                    parent, false);
            VoucherTemplatesViewHolder viewHolder = new VoucherTemplatesViewHolder(cardLayout);
            // Attached once per holder, when it is created, and reused for whichever template the
            // holder is bound to later.
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The expanded state is stored as the button's selected flag, on the view
                    // rather than per template; each bind resets it.
                    boolean isSelected = !v.isSelected();
                    v.setSelected(isSelected);
                    final int visibility = isSelected ? View.VISIBLE : View.GONE;
                    viewHolder.descriptionTextView.setVisibility(visibility);
                }
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(VoucherTemplatesViewHolder voucherHolder, int position) {
            final VoucherTemplate voucherTemplate = voucherTemplates.get(position);
            // A template counts as available when it is enabled and is either limitless or has a
            // free quantity above zero. Example: enabled, not limitless, 0 free means the
            // out-of-stock marker shows.
            final boolean isEnabled = voucherTemplate.isEnabled()
                    && (voucherTemplate.isLimitless()
                    || voucherTemplate.getQuantityFree() > 0);
            // A recycled card may still be open from another entry, so each bind starts closed.
            voucherHolder.infoButton.setSelected(false);
            voucherHolder.descriptionTextView.setVisibility(View.GONE);
            addInfoBoxAnimation(voucherHolder.descriptionTextView);

            // The description falls back to the name when there is none.
            String message = Is.empty(voucherTemplate.getDescription())
                    ? voucherTemplate.getName()
                    : voucherTemplate.getDescription();
            voucherHolder.descriptionTextView.setText(message);
            voucherHolder.nameTextView.setText(voucherTemplate.getName());

            double amount = voucherTemplate.getAmount();
            // Whole amounts drop the decimal part: 10.0 shows "10" and 10.5 shows "10.5". The
            // currency is set in small HTML type after the amount.
            if (amount != 0) {
                String currencyHtml = " <small>" + currency + "</small>";
                if (amount % 1 == 0)
                    Gui.setHtml(voucherHolder.amountTextView, ((int) amount) + currencyHtml);
                else
                    Gui.setHtml(voucherHolder.amountTextView, amount + currencyHtml);
                voucherHolder.amountTextView.setVisibility(View.VISIBLE);
            } else voucherHolder.amountTextView.setVisibility(View.GONE);
            int points = voucherTemplate.getPoints();
            if (points != 0) {
                Gui.setHtml(voucherHolder.pointsTextView, points + " <small>" + pointsString + "</small>");
                voucherHolder.pointsTextView.setVisibility(View.VISIBLE);
            } else voucherHolder.pointsTextView.setVisibility(View.GONE);
            // With no amount and no points, the amount view is reused to show the free label as
            // plain text.
            if (amount == 0 && points == 0) {
                voucherHolder.amountTextView.setText(freeString);
                voucherHolder.amountTextView.setVisibility(View.VISIBLE);
            }
            // The plus marker appears only when both an amount and points are shown.
            if (amount != 0 && points != 0)
                voucherHolder.plus.setVisibility(View.VISIBLE);
            else
                voucherHolder.plus.setVisibility(View.GONE);
            setTierImage(voucherHolder, position, voucherTemplate);

            // The expiration line uses the template's own enabled flag. A template that is enabled
            // but out of stock still shows its expiry.
            if (voucherTemplate.isEnabled()) {
                Spanned expirationText = TimeUtil.getExpirationTimeTextHtml(voucherHolder.context,
                        voucherTemplate.getActiveTo(), R.color.text_popup_accent);
                voucherHolder.expirationTextView.setText(expirationText);
            } else
                voucherHolder.expirationTextView.setText(R.string.disabled_voucher);
            // Uses the combined flag, so disabled templates also show the out-of-stock marker.
            voucherHolder.outOfStockView.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return voucherTemplates.size();
        }

        @Override
        public long getItemId(int position) {
            return voucherTemplates.get(position).getId();
        }

        @Override
        public void onImageDownloaded(Bitmap bitmap, URL imageUrl, String tag) {
            // The tag is the position string that setTierImage passed in. It refreshes whatever
            // card now sits at that position.
            notifyItemChanged(Integer.parseInt(tag));
        }

        private void setTierImage(VoucherTemplatesViewHolder voucherHolder,
                                  int position, VoucherTemplate voucherTemplate) {
            // INVISIBLE rather than GONE keeps the card layout the same whether or not a tier icon
            // exists. A tier with no icon thumbnails has none to show.
            if (voucherTemplate.getTier() == null
                    || voucherTemplate.getTier().isGenerated()
                    || voucherTemplate.getTier().getTierIconThumbnails().isEmpty()
                    || tierImagesManager == null) {
                voucherHolder.tierImageView.setVisibility(View.INVISIBLE);
                return;
            }
            // If NoThumbnailException is caught, the bitmap stays null and the icon view shows no
            // image while staying visible.
            Bitmap bitmap = null;
            try {
                // Only the first thumbnail is used.
                bitmap =  tierImagesManager.getTierImage(voucherHolder.itemView.getContext(),
                             voucherTemplate.getTier().getTierIconThumbnails().get(0),
                        String.valueOf(position), this);
            } catch (NoThumbnailException e) {
                e.printStackTrace();
            }
            voucherHolder.tierImageView.setImageBitmap(bitmap);
            voucherHolder.tierImageView.setVisibility(View.VISIBLE);
        }

        void onDataChanged(List<VoucherTemplate> newVoucherTemplates, String currency) {
            // Keeps the given list rather than a copy, and replaces the currency used for every
            // amount.
            this.voucherTemplates = newVoucherTemplates;
            this.currency = currency;
            notifyDataSetChanged();
        }

    }

    public class VoucherTemplatesViewHolder extends CustomViewHolder{
        protected Context context;
        protected View cardLayout;
        protected View infoButton;
        protected TextView pointsTextView;
        protected TextView amountTextView;
        protected TextView descriptionTextView;
        protected TextView nameTextView;
        protected ImageView imageView;
        protected View plus;
        protected ImageView tierImageView;
        protected View outOfStockView;
        protected TextView expirationTextView;

        public VoucherTemplatesViewHolder(View cardLayout) {
            super(cardLayout);
            // Kept for the expiration text, which needs a Context.
            this.context = cardLayout.getContext();
            this.cardLayout = cardLayout;
            this.infoButton = cardLayout.findViewById(R.id.card_voucher_template_info_button);
            this.nameTextView = (TextView) cardLayout.findViewById(R.id.card_voucher_template_name);
            this.pointsTextView = (TextView) cardLayout.findViewById(R.id.card_voucher_template_points);
            this.amountTextView = (TextView) cardLayout.findViewById(R.id.card_voucher_template_amount);
            this.descriptionTextView = (TextView) cardLayout.findViewById(R.id.card_voucher_template_description);
            this.imageView = (ImageView) cardLayout.findViewById(R.id.card_voucher_template_image);
            this.tierImageView = (ImageView) cardLayout.findViewById(R.id.card_voucher_template_tier);
            this.outOfStockView = cardLayout.findViewById(R.id.card_voucher_template_out_of_stock);
            this.plus = cardLayout.findViewById(R.id.card_voucher_template_plus);
            this.expirationTextView = (TextView) cardLayout.findViewById(R.id.card_voucher_template_expiration);
        }
    }
}
