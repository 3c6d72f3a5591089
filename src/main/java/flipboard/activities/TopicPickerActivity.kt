/*
 * Runs the onboarding topic picker: it loads recommended boards into a RecyclerView, lets the user
 * toggle topics, and enables continuing only once at least three are chosen. The `rows` list is
 * shared by the load callback, which swaps the loading row for topic rows, and the adapter, which
 * renders it. `selectedTopics` is changed by clicks on topic rows and read by the continue button,
 * the exit usage event and `finishOnboarding`. Continuing or logging in ends in
 * `finishOnboarding`, which adds the chosen sections for new users and then restarts the app at
 * `LaunchActivity` in a fresh task.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.app.flags.OnboardingFlags
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemTitles
import flipboard.io.SectionSync
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.DimensionUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchUtil
import flipboard.util.OnboardingPrefs

/**
 * An activity that allows you to select a number of topics to follow, and tracks the details.
 * Details include boards recommended by the server and which ones were selected.
 * This activity only appears during onboarding.
 */

class TopicPickerActivity : FlipboardActivity() {

    private val loginButton by bindView<View>(R.id.topic_picker_login_button)
    private val continueButton by bindView<IconButton>(R.id.topic_picker_continue_button)
    private val legalInfoTextView by bindView<TextView>(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton by bindView<View>(R.id.topic_picker_retry_button)

    /**
     * Gray marks the disabled continue button and red marks the enabled one, as chosen in
     * `updateContinueButton`.
     */
    private val colorGray by bindColor(R.color.gray_medium)
    private val colorRed by bindColor(R.color.brand_red)

    /**
     * Kept in a field so `loadRecommendedBoards` can remove this exact instance; `LoadingRow` does
     * not override equals, so removal matches by identity.
     */
    private val loadingRow = TopicPickerRow.LoadingRow()
    /**
     * The adapter's backing list. It starts as the header followed by the loading row; after a
     * successful load it holds the header followed by one row per board.
     */
    private val rows: MutableList<TopicPickerRow> = mutableListOf(TopicPickerRow.HeaderRow(), loadingRow)
    /**
     * `mutableSetOf` keeps insertion order, so the order in which topics were tapped decides which
     * five sections `finishOnboarding` puts into the follow request.
     */
    private val selectedTopics: MutableSet<TopicInfo> = mutableSetOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.TopicPickerActivity")
        super.onCreate(savedInstanceState)
        usesDefaultBehavior = false

        setContentView(R.layout.topic_picker)

        val adapter = TopicListAdapter()
        val topicListView = findViewById<RecyclerView>(R.id.topic_picker_list)
        topicListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        topicListView.adapter = adapter
        // Called before any boards load, so the button starts disabled and asks for three more
        // topics.
        updateContinueButton()

        continueButton.setOnClickListener {
            submitExitEvent(false)

            // On tablets, continuing first opens the login screen. Onboarding finishes only on
            // RESULT_OK, and the existing-user extra from the result decides whether the selected
            // topics are applied. Phones finish straight away as a new user.
            if (DimensionUtils.isTablet(this@TopicPickerActivity)) {
                AccountLoginActivity.startForResult(this, false, true, "firstlaunch", 24242, false) { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        finishOnboarding(data?.getBooleanExtra(AccountLoginActivity.EXTRA_EXISTING_USER, false) ?: false)
                    }
                }
            } else {
                finishOnboarding(false)
            }
        }

        loginButton.setOnClickListener {
            submitExitEvent(true)
            // Any successful login here counts as an existing user, so the topics picked on this
            // screen are not added.
            AccountLoginActivity.startForResult(this, true, true, "firstlaunch", 24242, false) { resultCode, _ -> if (resultCode == Activity.RESULT_OK) finishOnboarding(true) }
        }

        FeedItemTitles.setupLegalInfo(legalInfoTextView, "firstlaunch")
        loadRecommendedBoards(adapter, false)

        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.submit()
    }

    private fun submitExitEvent(isExistingUser: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.method,
                if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
        event.set(UsageEvent.CommonEventData.number_items, selectedTopics.size)
        event.set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    private fun finishOnboarding(isExistingUser: Boolean) {
        // Existing users skip all topic setup and go straight to the finishing steps below.
        if (!isExistingUser) {
            FirstLaunchUtil.prepare()
            val sectionsToFollow = ArrayList<Section>()
            // Marks the last section so that only its `addSection` call gets true as the fifth
            // argument. With four topics, lastIndex is 3; with none it is -1 and the loop does not
            // run.
            val lastIndex = selectedTopics.size - 1
            val sections = selectedTopics.map { Section(it) }
            // Every selected section is added to the user, but only the first five are followed.
            // With seven topics, all seven are added and the first five tapped go into
            // `followSections`.
            sections.forEachIndexed { index, section ->
                // at most five sections go into the follow request
                if (index < 5) {
                    sectionsToFollow.add(section)
                }
                FlipboardManager.instance.user.addSection(section, -1, true, true, index == lastIndex, "firstlaunch", null)
            }
            OnboardingFlags.set(true)
            // Logged-in users only reset the onboarding state preference. Logged-out users get an
            // account set up and, if any topics were chosen, a follow request sent with the result
            // ignored.
            if (FlipboardManager.instance.user.isLoggedIn()) {
                OnboardingPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 0)
            } else {
                AccountHelper.setupAccount("firstlaunch")
                if (sectionsToFollow.isNotEmpty()) {
                    SectionSync.followSections(sectionsToFollow, "firstlaunch").subscribe(EmptySubscriber())
                }
            }
            val coverStories = FlipboardManager.instance.user.coverStories
            // The feed update receives the full list of sections, not the five-item follow list.
            FeedUpdater.updateFeed(coverStories, true, followedSections = sections)
        }
        FlipboardManager.instance.onOnboardingFinished()
        val intent = LaunchActivity.createIntent(this, "firstlaunch")
        // Clearing the task means Back from the launch screen cannot return to this picker.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun loadRecommendedBoards(adapter: TopicListAdapter, isRetry: Boolean) {
        // Hidden at the start of every attempt and shown again only if this attempt fails.
        retryButton.visibility = View.GONE
        RxUtil.applySchedulers(FlipboardManager.instance.user.recommendedBoards)
                .doOnNext { recommendedBoards ->
                    val editorialResults = recommendedBoards.boards

                    // A null or empty board list is thrown as an exception, which RxJava sends to
                    // `doOnError`, so it shows the retry button just like a failed request.
                    if (editorialResults != null && editorialResults.isNotEmpty()) {
                        // The loading row is removed only on success, so it stays visible across
                        // failed attempts until boards arrive.
                        rows.remove(loadingRow)
                        editorialResults.forEach {
                            rows.add(TopicPickerRow.TopicRow(it))
                        }

                        adapter.notifyDataSetChanged()
                    } else {
                        throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                    }
                }
                .doOnError {
                    retryButton.visibility = View.VISIBLE
                    // Retrying reuses the same adapter and replaces this listener on each failure.
                    retryButton.setOnClickListener { loadRecommendedBoards(adapter, true) }
                }
                .subscribe(EmptySubscriber())
    }

    private fun updateContinueButton() {
        // Three topics are required. With one selected, the button reads "2 more" and stays gray
        // and disabled; at three or more it shows continue in red and is enabled.
        if (selectedTopics.size < 3) {
            continueButton.text = getString(R.string.first_launch_follow_n_more_topics, 3 - selectedTopics.size)
            continueButton.isEnabled = false
            continueButton.backgroundTintColor = colorGray
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.backgroundTintColor = colorRed
        }
    }

    override fun getPageName() = "topic_picker"

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.TopicPickerActivity")
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.TopicPickerActivity")
        super.onResume()
    }

    inner class TopicListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Reads the activity's `rows` directly, so every change to that list needs a notify call,
         * as in `loadRecommendedBoards`.
         */
        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = rows[position].viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view type values match `TopicPickerRow`; any value other than 0 or 2 becomes a
            // topic row.
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                2 -> LoadingViewHolder(parent)
                else -> TopicViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic rows carry data. Selection is restored from `selectedTopics` on every
            // bind because recycled holders keep the state of their previous topic.
            if (holder is TopicViewHolder) {
                val row = rows[position] as TopicPickerRow.TopicRow
                val topicInfo = row.topicInfo
                holder.topicInfo = topicInfo
                holder.topicTagView.topicText = topicInfo.title
                holder.topicTagView.isSelected = selectedTopics.contains(topicInfo)
            }
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_header_row, parent, false))

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_topic_row, parent, false)) {
        val topicTagView: TopicTagView = itemView.findViewById(R.id.topic_picker_topic_row_topic_tag)
        /**
         * Set in `onBindViewHolder`; while it is still null, clicks do nothing.
         */
        var topicInfo: TopicInfo? = null

        init {
            // The same listener goes on both the tag and the whole row, so either tap toggles. The
            // current state is read from the view's `isSelected`, and the set is updated to match
            // before the button is refreshed.
            val listener = View.OnClickListener {
                topicInfo?.let {
                    if (topicTagView.isSelected) {
                        topicTagView.isSelected = false
                        selectedTopics.remove(it)
                    } else {
                        topicTagView.isSelected = true
                        selectedTopics.add(it)
                    }

                    updateContinueButton()
                }
            }

            topicTagView.setOnClickListener(listener)
            itemView.setOnClickListener(listener)
        }
    }

    // View types: 0 header, 1 topic, 2 loading
    sealed class TopicPickerRow(val viewType: Int) {
        class HeaderRow : TopicPickerRow(0)
        /**
         * Only this row type carries data; header and loading rows are static layouts.
         */
        class TopicRow(val topicInfo: TopicInfo) : TopicPickerRow(1)
        class LoadingRow : TopicPickerRow(2)
    }

    companion object {
        /**
         * Starts the picker with a plain intent that carries no extras.
         */
        @JvmStatic fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
