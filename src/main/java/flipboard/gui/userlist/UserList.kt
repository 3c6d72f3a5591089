/*
 * Builds its view tree on construction and starts the followers request from init, so a caller
 * only needs to take `view`. The response replaces the contents of `users`, which the inner
 * adapter and holders read by position. Results are handled on the main thread because the
 * handlers touch views. RxJava's subscribe unsubscribes after completion or error, so the loading
 * view is hidden in every case.
 */
package flipboard.gui.userlist

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.RxUtil
import flipboard.toolbox.messaging.EmptySubscriber
import flipboard.util.ImageManager

/**
 * The followers of the user [userId], whose name [userName] titles the list. A tap on a follower
 * opens their profile.
 */
class UserList(context: Context, userId: String?, userName: String?) {
    /**
     * Inflated with no parent, so the root's layout params come from whoever adds `view`.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.user_list, null)
    private val titleView: TextView = view.findViewById(R.id.user_list_title)
    private val listView: RecyclerView = view.findViewById(R.id.user_list_items)
    private val loadingView: View = view.findViewById(R.id.user_list_loading)
    private val emptyView: View = view.findViewById(R.id.user_list_empty)
    private val users = ArrayList<FeedSectionLink>()

    init {
        // A null or empty name gives the generic title; otherwise the name is put into the format
        // string.
        titleView.text = if (userName.isNullOrEmpty()) context.getString(R.string.user_list_followers_title)
                else Format.format(context.getString(R.string.user_list_followers_of_format), userName)
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = UsersAdapter()
        // Without a user id no request is made, and the empty view shows at once.
        if (userId == null) {
            loadingView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            // The request runs on the io scheduler, and its results are delivered on the main
            // thread.
            RxUtil.observeOnMain(RxUtil.subscribeOnIo(FlipboardManager.instance.flapClient.api.getFollowers(userId)))
                    .doOnNext { response ->
                        users.clear()
                        // Cleared first, so a response replaces the list rather than appending to
                        // it.
                        users.addAll(response.items)
                        listView.adapter?.notifyDataSetChanged()
                        emptyView.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
                    }
                    .doOnError { emptyView.visibility = View.VISIBLE }
                    .doOnUnsubscribe { loadingView.visibility = View.GONE }
                    .subscribe(EmptySubscriber())
        }
    }

    private inner class UserHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_item, parent, false)) {
        private val avatarView: ImageView = itemView.findViewById(R.id.user_list_item_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.user_list_item_name)
        private val handleView: TextView = itemView.findViewById(R.id.user_list_item_handle)
        /**
         * The click listener is set once in init and opens whichever user was bound last.
         */
        private var user: FeedSectionLink? = null

        init {
            itemView.setOnClickListener {
                user?.let { SectionNavigator.forSectionLink(it).openSection(itemView.context, "user_list") }
            }
        }

        fun bind(user: FeedSectionLink) {
            this.user = user
            nameView.text = user.title
            // The handle gets an "@" prefix; a null username passes null.
            RxUtil.setTextOrHide(handleView, user.username?.let { Format.format("@%s", it) })
            if (user.imageURL != null) {
                ImageManager.with(itemView.context).circleCrop().placeholder(R.drawable.avatar_default).load(user.imageURL).into(avatarView)
            } else {
                // Set explicitly so that a reused holder does not keep the previous user's
                // picture.
                avatarView.setImageResource(R.drawable.avatar_default)
            }
        }
    }

    private inner class UsersAdapter : RecyclerView.Adapter<UserHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UserHolder(parent)

        override fun onBindViewHolder(holder: UserHolder, position: Int) = holder.bind(users[position])

        override fun getItemCount() = users.size
    }
}
