/*
 * Fragment that fills one scrolling screen with a loyalty program's details and events, its points
 * and cashback rules or its tiers, its campaigns and the business's details. onCreateView caches
 * most child views. onViewCreated builds a MainBasicInfoPresenterImpl, passing this fragment as
 * the view, and the set* methods of MainBasicInfoView write into those views. onDataChanged hands
 * new program and business data to that presenter. The tier and event lists load icons through
 * TierImagesManager, tagged with the row position, and re-bind that row when a download finishes.
 * The bottom navigation scrolls to the top or to the campaigns or business header.
 */
package com.jalmevel.android.terminal.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalmevel.android.common.adapter.CustomViewHolder;
import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.localization.TimeUtil;
import com.jalmevel.android.common.manager.TierImagesManager;
import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.presenter.MainBasicInfoPresenter;
import com.jalmevel.android.terminal.presenter.MainBasicInfoPresenterImpl;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;
import com.jalmevel.android.terminal.view.MainBasicInfoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows basic info about the venue application - program info, campaign info and business info
 */
public class MainBasicInfoFragment extends MainFragment implements MainBasicInfoView {

    /**
     * Log tag for the warning TierAdapter writes when a tier has no icon thumbnails.
     */
    private final static String LOG_TAG = "MainBasicInfoFragment";

    /**
     * Assigned in onViewCreated and used by onDataChanged. If the presenter constructor throws,
     * the exception is only printed and this field stays null.
     */
    private MainBasicInfoPresenter presenter;

    // view elements
    private TextView pointsRuleTextView;
    private TextView cashbackRuleTextView;
    private RecyclerView campaignsRecyclerView;
    private TextView programNameTextView;
    private TextView programExpirationTextView;
    private TextView programDescriptionTextView;
    private TextView programRewardTypeTextView;
    private RecyclerView eventsTextRecyclerView;
    private TextView programLoyaltyPointsOnTextView;
    /**
     * The two headers are scroll targets for setBottomNavigation. The label views are shown or
     * hidden together with the content they title.
     */
    private View businessHeader;
    private View campaignsHeader;
    private View eventsLabel;
    private View pointsLabel;
    private View tiersLabel;
    private View cashbackLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment's host adds the returned view
        // itself. The references found below live as long as this view, so the setters that use
        // them must run after this method.
        View view = inflater.inflate(R.layout.fragment_main_basic_info, container, false);
        campaignsHeader = view.findViewById(R.id.main_info_campaigns_header);
        campaignsRecyclerView = (RecyclerView) view.findViewById(R.id.main_info_campaigns_recycler_view);
        pointsRuleTextView = (TextView) view.findViewById(R.id.main_basic_info_points_rule);
        cashbackRuleTextView = (TextView) view.findViewById(R.id.main_basic_info_cashback_rule);
        businessHeader = view.findViewById(R.id.main_basic_info_business_header);
        pointsLabel = view.findViewById(R.id.main_basic_info_points_label);
        cashbackLabel = view.findViewById(R.id.main_basic_info_cashback_label);
        tiersLabel = view.findViewById(R.id.main_basic_info_tiers_label);
        eventsLabel = view.findViewById(R.id.main_basic_info_events_label);
        programNameTextView = (TextView) view.findViewById(R.id.main_basic_info_program_name);
        programExpirationTextView = (TextView) view.findViewById(R.id.main_basic_info_program_expiration);
        programDescriptionTextView = (TextView) view.findViewById(R.id.main_basic_info_description);
        programRewardTypeTextView = (TextView) view.findViewById(R.id.main_basic_info_reward_type);
        programLoyaltyPointsOnTextView = (TextView) view.findViewById(R.id.main_basic_info_loyalty_points_on);
        eventsTextRecyclerView = (RecyclerView) view.findViewById(R.id.main_basic_info_events_recycler_view);

        // The tier list, images and business fields are not cached here. Their setters look them
        // up through getView() each time they are called.
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Runs after onCreateView, so every cached view already exists when the presenter is
            // built with this fragment as its view.
            presenter = new MainBasicInfoPresenterImpl(getContext(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProgramImage(Bitmap image) {
        // getView() returns a view only between onCreateView and onDestroyView, so this and the
        // other getView() setters must be called inside that window.
        ImageView programImage = (ImageView) getView().findViewById(R.id.venue_program_items_image);
        programImage.setImageBitmap(image);
    }

    /**
     * Fills the program block. type goes to setText(int), so it must be a string resource id, not
     * a count or code. The events list is rebuilt with a new layout manager and adapter on each
     * call.
     */
    @Override
    public void setProgramLayout(int type, boolean pointsIsAwardedOnTotal, String name, Date expiration, String description, List<ProgramEvent> events, TerminalStorageFactory storageFactory, SettingsStorage settingsStorage) {
        // 1st block
        programNameTextView.setText(name);
        programRewardTypeTextView.setText(type);
        // true selects the "after discount" award text, and false selects "before discount".
        programLoyaltyPointsOnTextView.setText(pointsIsAwardedOnTotal ? R.string.points_award_type_after_discount : R.string.points_award_type_before_discount);
        programExpirationTextView.setText(TimeUtil.getExpirationTimeTextHtml(getContext(), expiration, R.color.primary_light));
        programDescriptionTextView.setText(description);

        // Event descriptions
        boolean hasEvents = !Is.empty(events);
        // When Is.empty reports the event list empty, both the label and the list are hidden, and
        // the list is not built.
        eventsLabel.setVisibility(hasEvents ? View.VISIBLE : View.GONE);
        eventsTextRecyclerView.setVisibility(hasEvents ? View.VISIBLE : View.GONE);

        // will show events
        if (hasEvents) {
            // A vertical staggered grid with four columns, so events flow left to right in rows of
            // up to four cells of uneven height.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
            eventsTextRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            try {
                // The constructor declares MalformedURLException because it builds a
                // TierImagesManager. If it throws, the stack trace is printed and no adapter is
                // set.
                EventsAdapter eventsAdapter = new EventsAdapter(events, storageFactory, settingsStorage);
                eventsTextRecyclerView.setAdapter(eventsAdapter);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows how points are awarded
     */
    @Override
    public void setProgramRulesLayout(PointsRule pointsRule, CashbackRule cashbackRule, String currencyIso3) {
        // Points rule
        String template = getString(R.string.points_rule);
        // Fills the points_rule template's arguments in this order: points, money and currency
        // code. If the values are numbers, MessageFormat formats them for the locale, so 1000 may
        // show as "1,000".
        String text = MessageFormat.format(
                template,
                pointsRule.getPoints(),
                pointsRule.getMoney(),
                currencyIso3);
            pointsRuleTextView.setText(text);

            // Cashback rule
            boolean hasCashbackRules = cashbackRule != null;
            // A null cashbackRule hides both the cashback text and its label. A non-null one shows
            // them again, so repeated calls can switch either way.
            cashbackRuleTextView.setVisibility(
                    hasCashbackRules ? View.VISIBLE : View.GONE);
            cashbackLabel.setVisibility(
                    hasCashbackRules ? View.VISIBLE : View.GONE);

            if (hasCashbackRules) {
                // Builds HTML markup with the currency in small type. For example, a minimum of
                // 50, currency EUR and 5 percent give "> 50 <small>EUR</small> = 5%".
                Gui.setHtml(cashbackRuleTextView,
                        "> " + cashbackRule.getMinTransactionAmount()
                                + " <small>" + currencyIso3 + "</small>"
                                + " = " + cashbackRule.getTransactionPercentage() + "%");
        }
    }

    /**
     * Replaces the single points and cashback rule area with a list of tiers.
     * setProgramRulesLayout never hides or shows the points text, and it can re-show cashback, so
     * the tier layout only holds if this method runs after it.
     */
    @Override
    public void setTiersLayout(List<Tier> tiers, String currencyIso3, TerminalStorageFactory storageFactory, SettingsStorage settingsStorage) {
        // (hide points rule table)
        pointsRuleTextView.setVisibility(View.GONE);
        pointsLabel.setVisibility(View.GONE);
        cashbackRuleTextView.setVisibility(View.GONE);
        cashbackLabel.setVisibility(View.GONE);

        // show tiers
        RecyclerView tiersRecyclerView = (RecyclerView) getView().findViewById(
                R.id.main_basic_info_tiers_rules);
        tiersLabel.setVisibility(View.VISIBLE);
        tiersRecyclerView.setVisibility(View.VISIBLE);
        // A horizontal, non-reversed list, so tiers scroll sideways in list order.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);

        tiersRecyclerView.setLayoutManager(layoutManager);
        try {
            // Each call builds a new adapter and a new TierImagesManager for the given tiers.
            tiersRecyclerView.setAdapter(new TierAdapter(tiers, storageFactory, settingsStorage, currencyIso3));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the "with campaigns" layouts and shows empty message
     */
    @Override
    public void setNoCampaignsLayout() {
        // show empty message
        // Shows the empty message and hides the list. setCampaignsLayout does the reverse.
        TextView emptyTextView = (TextView) getView().findViewById(R.id.main_info_campaigns_no_campaigns);
        emptyTextView.setVisibility(View.VISIBLE);

        // Hide the list
        campaignsRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Initializes the campaigns list
     */
    @Override
    public void setCampaignsLayout(List<Campaign> campaigns) {
        // Mirrors setNoCampaignsLayout: it hides the empty message and shows the list.
        getView().findViewById(R.id.main_info_campaigns_no_campaigns).setVisibility(View.GONE);
        campaignsRecyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        campaignsRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new CampaignAdapter(campaigns);
        // Stable ids come from CampaignAdapter.getItemId, which returns campaign ids. RecyclerView
        // rejects setHasStableIds once an adapter has observers, so this must come before
        // setAdapter.
        adapter.setHasStableIds(true);
        campaignsRecyclerView.setAdapter(adapter);
    }

    /**
     * Fills the business section. The name and user counts are always written. Description, phone
     * and website are written only when non-empty, and this method only ever makes the phone and
     * website rows visible, never hides them.
     */
    @Override
    public void setBusinessLayout(Business business) {
        // 1st block
        ((TextView) getView().findViewById(R.id.main_basic_info_business_name)).setText(business.getName());
        ((TextView) getView().findViewById(R.id.main_basic_info_business_users)).setText(
                new MessageFormat(getString(R.string.registered_users)).format(new Object[]{business.getNumUsers()}));
        // maxUsers is passed to MessageFormat as a String, so 1000 prints as "1000" with no
        // grouping. getNumUsers() above is passed as-is, so if it is a number it is formatted for
        // the locale.
        String maxUsers = business.areMaxUsersUnlimited() ? getString(R.string.unlimited) : String.valueOf(business.getMaxUsers());
        ((TextView) getView().findViewById(R.id.main_basic_info_business_users_max)).setText(
                new MessageFormat(getString(R.string.registered_users_max)).format(new Object[]{maxUsers}));

        // 2nd block
        if (!Is.empty(business.getDescription())) {
            ((TextView) getView().findViewById(R.id.main_basic_info_business_description)).setText(business.getDescription());
        }

        // The phone row is shown and its text set only when a phone value exists.
        if (!Is.empty(business.getPhone())) {
            getView().findViewById(R.id.main_basic_info_business_phone_layout).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.main_basic_info_business_phone_text)).setText(business.getPhone());
        }

        // The website row follows the same rule as the phone row.
        if (!Is.empty(business.getWebsite())) {
            getView().findViewById(R.id.main_basic_info_business_website_layout).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.main_basic_info_business_website_text)).setText(business.getWebsite());
        }

        // 3rd block
        business.getBusinessSettings();
    }

    /**
     * Attaches a listener that scrolls the ScrollView vertically to the chosen section. Each
     * header's getTop() is read when the item is tapped, so the offset reflects the layout at that
     * moment.
     */
    @Override
    public void setBottomNavigation() {
        final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.program_info_scroll_view);
        ((BottomNavigationView) getView().findViewById(R.id.program_info_bottom_navigation)).setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.program_info_bottom_menu_program: {
                                // Scrolling to y = 0 returns to the top, where the program block
                                // is.
                                scrollView.smoothScrollTo(0, 0);
                                break;
                            }
                            case R.id.program_info_bottom_menu_campaigns: {
                                // getTop() is relative to the header's parent, so the target is
                                // right only while the header sits directly in the scrolled
                                // content.
                                scrollView.smoothScrollTo(0, campaignsHeader.getTop());
                                break;
                            }
                            case R.id.program_info_bottom_menu_venue: {
                                scrollView.smoothScrollTo(0, businessHeader.getTop());
                                break;
                            }
                        }
                        // Returning true for every id, including ones no case handles, shows the
                        // tapped item as selected.
                        return true;
                    }
                });
    }

    @Override
    public void setBusinessLogo(Bitmap businessLogo) {
        ImageView businessImageView = (ImageView) getView().findViewById(R.id.main_basic_info_business_image);
        businessImageView.setImageBitmap(businessLogo);
    }

    /**
     * Binds one row per tier: name, first icon thumbnail and points rule. It listens for icon
     * downloads so it can re-bind the affected row.
     */
    private class TierAdapter extends RecyclerView.Adapter<TierAdapter.TierViewHolder> implements ImageDownloadListener {

        private List<Tier> tiers;
        private TierImagesManager tierImagesManager;
        private String currencyIso3;

        private TierAdapter(List<Tier> tiers, CommonStorageFactory storageFactory, BaseSettingsStorage settingsStorage, String currencyIso3) throws MalformedURLException {
            this.tiers = tiers;
            this.currencyIso3 = currencyIso3;
            // This constructor is the reason the class declares MalformedURLException.
            tierImagesManager = new TierImagesManager(storageFactory, settingsStorage);
        }

        @Override
        public TierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tier, parent, false);
            return new TierViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TierViewHolder holder, int position) {

            // Rows are recycled, so every field is rewritten on each bind.
            Tier tier = tiers.get(position);
            holder.tierName.setText(tier.getName());

            // tierImage stays null when there are no thumbnails or NoThumbnailException is thrown.
            // setImageBitmap(null) then clears any icon left from the row's earlier use.
            Bitmap tierImage = null;
            try {
                // 1st tier icon is used for all devices
                if (!tier.getTierIconThumbnails().isEmpty()) {
                    // The row position is passed as a string tag together with this listener.
                    // onImageDownloaded parses the tag back to find which row to refresh.
                    tierImage = tierImagesManager.getTierImage(holder.itemView.getContext(), tier.getTierIconThumbnails().get(0), String.valueOf(position), this);
                } else {
                    Log.w(LOG_TAG, "Tier " + tier.getName() + " has no icon defined on the server.");
                }
            } catch (NoThumbnailException e) {
                e.printStackTrace();
            }
            holder.tierImageView.setImageBitmap(tierImage);

            // points rule
            String programConfigPointsRule = MessageFormat.format(
                    getString(R.string.points_rule),
                    tier.getPointsRule().getPoints(),
                    tier.getPointsRule().getMoney(),
                    currencyIso3);
            // Uses the same points_rule template and argument order as setProgramRulesLayout, but
            // with this tier's rule.
            holder.pointsRuleDescription.setText(programConfigPointsRule);
        }

        @Override
        public int getItemCount() {
            // The list is read directly and never copied, so it must not change while the adapter
            // is in use.
            return tiers.size();
        }

        @Override
        public void onImageDownloaded(Bitmap image, URL iconUrl, String applyToItemWithTag) {
            // re-bind this view holder with completed image
            int position = Integer.parseInt(applyToItemWithTag);
            notifyItemChanged(position);
        }

        /**
         * Caches the row's views. onBindViewHolder writes only the image, name and points
         * description.
         */
        class TierViewHolder extends RecyclerView.ViewHolder {
            ImageView tierImageView;
            TextView tierName;
            TextView pointsRuleDescription;
            TextView pointsRuleEndsIn;
            TextView cashbackRuleDescription;
            TextView cashbackRuleEndsIn;

            TierViewHolder(View itemView) {
                super(itemView);
                tierImageView = (ImageView) itemView.findViewById(R.id.list_item_tier_image);
                tierName = (TextView) itemView.findViewById(R.id.list_item_tier_name);
                pointsRuleDescription = (TextView) itemView.findViewById(R.id.list_item_tier_points_rule_description);
                pointsRuleEndsIn = (TextView) itemView.findViewById(R.id.list_item_tier_points_rule_ends_in);
                cashbackRuleDescription = (TextView) itemView.findViewById(R.id.list_item_tier_cashback_rule_description);
                cashbackRuleEndsIn = (TextView) itemView.findViewById(R.id.list_item_tier_cashback_rule_ends_in);
            }
        }
    }

    /**
     * Binds one cell per program event: type, end time, optional tier icon, and either one points
     * line or a referrer and referee pair.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventsViewHolder> implements ImageDownloadListener {

        private List<ProgramEvent> events;
        /**
         * Cached points abbreviation. RecyclerView creates a holder before it binds one, so this
         * is set before onBindViewHolder reads it.
         */
        private String pts;
        private TierImagesManager tierImagesManager;

        private EventsAdapter(List<ProgramEvent> events, CommonStorageFactory storageFactory, BaseSettingsStorage settingsStorage) throws MalformedURLException {
            this.events = events;
            tierImagesManager = new TierImagesManager(storageFactory, settingsStorage);
        }

        @Override
        public EventsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Read each time a holder is created; the value is the same every time.
            pts = getString(R.string.points_abbreviation);
            return new EventsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false));
        }

        @Override
        public void onBindViewHolder(EventsViewHolder holder, int position) {
            ProgramEvent event = events.get(position);
            // The event type supplies its own string resource id.
            holder.typeTextView.setText(event.getType().getStringResId());
            holder.activeToTextView.setText(TimeUtil.getExpirationTimeTextHtml(
                    getContext(), event.getActiveTo(), R.color.primary_light));

            //noinspection ConstantConditions
            if (!event.getTier().isGenerated()) {
                // Cells whose tier is not generated show the icon. Visibility is set both ways
                // because recycled cells may have hidden it before.
                holder.tierImageView.setVisibility(View.VISIBLE);
                Bitmap tierImage = null;
                try {
                    // use tier #0 for all devices; a tier with no icon shows none
                    if (!event.getTier().getTierIconThumbnails().isEmpty()) {
                        // Uses the same position-tag scheme as TierAdapter. A tier with no
                        // thumbnails leaves tierImage null, which clears the icon.
                        tierImage = tierImagesManager.getTierImage(holder.itemView.getContext(), event.getTier().getTierIconThumbnails().get(0), String.valueOf(position),
                                this);
                    }
                } catch (NoThumbnailException e) {
                    e.printStackTrace();
                }
                holder.tierImageView.setImageBitmap(tierImage);
            } else {
                holder.tierImageView.setVisibility(View.GONE);
            }

            // Referral events hide the single points line and show the referrer and referee lines
            // instead. All three texts are always set, and visibility decides which appear.
            boolean isReferral =
                    event.getType() == ProgramEvent.Type.REFERRAL;
            holder.pointsTextView.setVisibility(isReferral ? View.GONE : View.VISIBLE);
            // For 20 points this reads as the points label, ": 20 " and the abbreviation.
            holder.pointsTextView.setText(getString(R.string.points)+ ": " + event.getPoints() + " " + pts);

            holder.referralTextView.setVisibility(isReferral ? View.VISIBLE : View.GONE);
            // The referrer line gets the referrer's points, while the referee line below gets the
            // event's own points.
            holder.referralTextView.setText(MessageFormat.format(getString(R.string.points_referrer),
                    event.getReferrerPoints(), pts));
            holder.refereeTextView.setVisibility(isReferral ? View.VISIBLE : View.GONE);
            holder.refereeTextView.setText(MessageFormat.format(getString(R.string.points_referee),
                    event.getPoints(), pts));

            boolean isByPointsRules = ProgramEvent.Type.VISIT == event.getType();
        }

        @Override
        public int getItemCount() {
            // Same rule as TierAdapter: the list is used as passed, not copied.
            return events.size();
        }

        @Override
        public void onImageDownloaded(Bitmap image, URL iconUrl, String applyToItemWithTag) {
            // re-bind this view holder with completed image
            int position = Integer.parseInt(applyToItemWithTag);
            notifyItemChanged(position);
        }

        /**
         * Caches the cell's views, found once per inflated cell.
         */
        class EventsViewHolder extends RecyclerView.ViewHolder {
            ImageView tierImageView;
            TextView typeTextView;
            TextView activeToTextView;
            TextView pointsTextView;
            TextView referralTextView;
            TextView refereeTextView;

            EventsViewHolder(View itemView) {
                super(itemView);
                typeTextView = (TextView) itemView.findViewById(R.id.list_item_event_type);
                activeToTextView = (TextView) itemView.findViewById(R.id.list_item_event_active_to);
                pointsTextView = (TextView) itemView.findViewById(R.id.list_item_event_points);
                referralTextView = (TextView) itemView.findViewById(R.id.list_item_event_points_referral);
                refereeTextView = (TextView) itemView.findViewById(R.id.list_item_event_points_referee);
                tierImageView = (ImageView) itemView.findViewById(R.id.list_item_event_tier);
            }
        }
    }

    /**
     * Holds one campaign row's views and the row context, which is used to format the expiration
     * text.
     */
    private class CampaignViewHolder extends CustomViewHolder {
        protected Context context;
        protected TextView nameTextView;
        protected TextView expirationTextView;
        protected TextView descriptionTextView;

        public CampaignViewHolder(View itemView) {

            super(itemView);

            // The item view's context is kept so onBindViewHolder can pass it to TimeUtil without
            // reaching back to the fragment.
            context = itemView.getContext();
            nameTextView = (TextView) itemView.findViewById(R.id.list_row_campaign_name);
            expirationTextView = (TextView) itemView.findViewById(R.id.list_row_campaign_expiration);
            descriptionTextView = (TextView) itemView.findViewById(R.id.list_row_campaign_description);
        }
    }

    /**
     * Binds campaign name, expiration and optional description, and supplies stable ids for
     * setCampaignsLayout.
     */
    private class CampaignAdapter extends RecyclerView.Adapter<CampaignViewHolder> {

        private List<Campaign> campaigns;

        CampaignAdapter(List<Campaign> campaigns) {
            this.campaigns = campaigns;
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            View campaignItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_campaign, parent, false);
            return new CampaignViewHolder(campaignItemView);
        }

        @Override
        public void onBindViewHolder(CampaignViewHolder holder, int position) {
            Campaign campaign = campaigns.get(position);

            holder.nameTextView.setText(campaign.getName());
            holder.expirationTextView.setText(TimeUtil.getExpirationTimeTextHtml(
                    holder.context, campaign.getActiveTo(), R.color.primary_light));
            // The description is hidden when empty, and setText still runs so a recycled row keeps
            // no old text.
            holder.descriptionTextView.setVisibility(Is.empty(campaign.getDescription()) ? View.GONE : View.VISIBLE);
            holder.descriptionTextView.setText(campaign.getDescription());
        }

        @Override
        public int getItemCount() {
            return campaigns.size();
        }

        @Override
        public long getItemId(int position) {
            // Campaign ids act as stable row ids, so they must be unique within the list for
            // RecyclerView to match rows across updates.
            return campaigns.get(position).getId();
        }
    }
    // completely reset layout from the new program data
    @Override
    public void onDataChanged(Program program, Business business, boolean offline) {
        // The offline flag is not passed on; the presenter receives only the program and the
        // business.
        presenter.onDataChanged(program, business);
    }

}
