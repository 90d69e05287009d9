/*
 * Shows a two-page overlay panel: page 0 lists audio albums and page 1 lists the chosen album's
 * playlist with an optional search box. Album and playlist data come from the bubble window
 * manager's models as LiveData, are stored on the page adapter, and are pushed into each page's
 * inner RecyclerView. Picking an album loads its playlist and slides to page 1, and picking a
 * track posts a delayed play through PlayerHelper. The exit, title and app buttons, and the title
 * text, change with the current page and read the delay and overlay preferences.
 */
package app.overlay

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.viewpager2.widget.ViewPager2
import launcher.AppLauncher
import app.overlay.control.PlayerHelper
import app.recycler.BaseListAdapter
import app.recycler.SparseViewHolder
import scene.BaseScene
import scene.SceneManager
import app.media.FileUtils
import com.evvator.vap.App
import com.evvator.vap.BubbleWindowManager
import com.evvator.vap.MainActivity
import com.evvator.vap.R
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.bean.AudioSource
import com.evvator.vap.bean.Playlist
import com.evvator.vap.bean.toUri

/**
 * Scene hosting the album and playlist pages; every view field below is assigned in bindViews, so
 * it must run before any listener or observer touches them.
 */
class AudioListScene(sceneManager: SceneManager) : BaseScene(sceneManager) {

    /**
     * Shared manager that supplies the models, preferences and panel or bubble control used
     * throughout this scene and its page adapter.
     */
    private val helper = BubbleWindowManager.getInstance(App.application)
    private val pageAdapter = PageAdapter(helper)

    // 生命周期
    private val lifecycleObserver = object : LifecycleObserver {

        // Rebuilds the title on each start so the play mode and delay text follow the current
        // values instead of those captured at creation.
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            updateTitle(pager.currentItem)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            // Unregisters itself once the scene is destroyed; it is registered at the end of
            // bindViews.
            lifecycle.removeObserver(this)
        }
    }

    // UI
    private lateinit var titleView: TextView
    /**
     * Holds exactly two pages, index 0 for albums and index 1 for the playlist, and every when on
     * the current item relies on that.
     */
    private lateinit var pager: ViewPager2
    private lateinit var exitButton: Button
    private lateinit var hideButton: Button
    private lateinit var appButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.scene_audio_list, container, false)
        bindViews(view)
        return view
    }

    /** 获取延迟的时间，单位：秒 */
    private val delay: Double
        get() = helper.preferences().getString("delay_play", "0")?.toDoubleOrNull() ?: 0.0

    private fun bindViews(view: View) {
        titleView = view.findViewById(R.id.tvTitle)
        pager = view.findViewById(R.id.vpgContent)
        exitButton = view.findViewById(R.id.btnExit)
        hideButton = view.findViewById(R.id.btnHide)
        appButton = view.findViewById(R.id.btnApp)

        // If an album is still selected in the album model, the scene opens straight on the
        // playlist and reloads that album's list; otherwise it opens on the album page and loads
        // the albums.
        val initPageIndex: Int

        // 初始化页面
        val album = helper.albumModel().selectedAlbum
        if (album != null) {
            initPageIndex = 1
            helper.playlistModel().loadPlayList(album.name)
        } else {
            initPageIndex = 0
            helper.albumModel().loadAlbums()
        }
        // Uses the computed index rather than pager.currentItem, because the pager is not
        // configured yet at this point.
        updateTitle(initPageIndex)

        pageAdapter.listener = object : PageAdapter.OnItemSelectListener {
            override fun onAlbumSelected(album: AudioAlbum) {
                helper.albumModel().selectedAlbum = album
                helper.playlistModel().loadPlayList(album.name)

                // The animated switch fires onPageSelected(1), which turns the exit button into a
                // back icon and sets the album name as title.
                pager.setCurrentItem(1, true)
            }

            override fun onAudioSelected(audio: AudioSource) {
                // Converts the delay from seconds to milliseconds, e.g. 2.5 becomes 2500, and
                // builds the play URI from the source and the current playlist id.
                PlayerHelper
                    .getInstance(helper.context())
                    .postDelayedPlay(
                        audio.toUri(
                            helper.context(),
                            helper.playlistModel().playlistId.value as String,
                        ),
                        (delay * 1000).toLong())

                // Defaults to true, so unless the user turned it off, choosing a track collapses
                // the panel back into the bubble.
                if (helper.preferences().getBoolean("overlay_play_close", true)) {
                    helper.closePanel()
                    helper.showBubble()
                }
            }
        }

        // 监听ViewPager2的页面切换事件
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Returning to page 0 clears the selected album, and the empty-string payload on
                // page 1 makes its search box clear; that text change runs the TextWatcher, which
                // filters with "" and so drops any active filter.
                when(position) {
                    0 -> {
                        exitButton.setText(R.string.nav_exit)
                        exitButton.setBackgroundResource(0)

                        helper.albumModel().selectedAlbum = null
                        pageAdapter.notifyItemChanged(1, "")
                    }

                    1 -> {
                        // On page 1 the exit button shows only a back icon, and its click handler
                        // navigates back instead of exiting.
                        exitButton.text = ""
                        exitButton.setBackgroundResource(R.mipmap.ic_overlay_back)
                    }
                }

                updateTitle(position)
            }
        })

        pager.adapter = pageAdapter
        // Swiping is disabled, so pages change only through setCurrentItem calls from the album
        // click and the exit button.
        pager.isUserInputEnabled = false
        // Jumps to the initial page without animation.
        pager.setCurrentItem(initPageIndex, false)

        // Both observers are tied to this scene's lifecycle; each emission replaces the stored
        // data and rebinds both pages, not only the one whose data changed.
        helper.playlistModel().playlistLive.observe(this) {
            pageAdapter.playlist = it
            pageAdapter.notifyDataSetChanged()
        }

        helper.albumModel().albums.observe(this) {
            pageAdapter.albums = it
            pageAdapter.notifyDataSetChanged()
        }

        hideButton.setOnClickListener {
            helper.closePanel()
            helper.showBubble()
        }

        // The action depends on the page: on page 0 it stops all playback and closes the panel, on
        // page 1 it goes back to the album list.
        exitButton.setOnClickListener {
            when(pager.currentItem) {
                0 -> {
                    // 退出功能
                    PlayerHelper.getInstance(context).stopAll()
                    helper.closePanel()
                }

                1 -> {
                    // 切换到上一个页面
                    pager.setCurrentItem(0, true)
                }
            }
        }

        // The title on page 0 shows the play mode, so tapping it opens a scene for changing that
        // mode.
        titleView.setOnClickListener {
            // 改变播放模式
            sceneManager.push(PlayModeScene(sceneManager))
        }

        // Opens the main app screen and closes the overlay panel.
        appButton.setOnClickListener {
            // 启动主页面
            launch(AppLauncher.mainIntent(context))

            // 退出迷你模式
            helper.closePanel()
        }

        lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Looks up the app task and moves it to the front: from API 23 it uses appTasks matched on
     * MainActivity as the base activity, below that it scans up to 20 running tasks for one whose
     * base activity is in this package.
     */
    private fun bringAppToFront() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val task = am.appTasks.find {
                it.taskInfo.baseActivity?.className == MainActivity::class.java.name
            }

            task?.moveToFront()

        } else {
            val task = am.getRunningTasks(20).find {
                it.baseActivity?.packageName == context.packageName
            }

            if (task != null) {
                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME)
            }

        }
    }

    /**
     * Page 0 shows the play mode label plus the down-arrow icon: mode 0 shows the delay, e.g. 0.0
     * gives "默认(不延迟)" and 1.5 gives "默认(延迟1.5秒)", modes 1 and 2 show fixed names, and any other
     * mode shows empty text. Page 1 shows the selected album name without an icon, and any other
     * position leaves the title unchanged.
     */
    private fun updateTitle(position: Int) {
        titleView.text = when(position) {
            0 -> {
                val mode = PlayerHelper.getInstance(context).playMode

                val delayText = when(mode) {
                    0 -> {
                        val delay = delay

                        if (delay == 0.0) {
                            "默认(不延迟)"
                        } else {
                            "默认(延迟${delay}秒)"
                        }
                    }
                    1 -> "微信"
                    2 -> "QQ"
                    else -> ""
                }

                // 设置右侧图标
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_overlay_down_arrow, 0)

                delayText
            }
            1 -> {
                val albumName = helper.albumModel().selectedAlbum?.name ?: ""

                // 不显示图标
                titleView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

                albumName
            }
            else -> return
        }
    }

    /**
     * Adapter for the two pager pages; position and view type are tied, so page 0 always gets an
     * AlbumViewHolder and page 1 a PlaylistViewHolder.
     */
    private class PageAdapter(
        private val helper: BubbleWindowManager,
    ) : BaseListAdapter<ViewHolder>() {

        companion object {
            /**
             * View type for page 1 only; page 0 keeps the base class's default type.
             */
            const val VIEW_TYPE_SEARCH = 1
        }

        interface OnItemSelectListener {
            fun onAlbumSelected(album: AudioAlbum)
            fun onAudioSelected(audio: AudioSource)
        }

        /**
         * Set by the scene, and read only when an item is clicked, so the holders' callbacks reach
         * whatever listener is set at that moment.
         */
        var listener: OnItemSelectListener? = null

        /**
         * Both stay null until the matching LiveData emits, and the holders receive them as
         * nullable lists.
         */
        var albums: List<AudioAlbum>? = null

        var playlist: Playlist? = null

        override fun getItemCount(): Int = 2

        override fun getItemViewType(position: Int): Int {
            return if (position == 1) {
                VIEW_TYPE_SEARCH
            } else {
                super.getItemViewType(position)
            }
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return if (viewType == VIEW_TYPE_SEARCH) R.layout.page_overlay_list_with_search else R.layout.page_overlay_list
        }

        override fun createViewHolder(itemView: View, viewType: Int): ViewHolder {
            return if (viewType == VIEW_TYPE_SEARCH) {
                PlaylistViewHolder(itemView) {
                    listener?.onAudioSelected(it)
                }
            } else {
                AlbumViewHolder(itemView) {
                    listener?.onAlbumSelected(it)
                }
            }
        }

        /**
         * The casts rely on the position and view type mapping above; the search box visibility is
         * read again from preferences on every full bind, defaulting to visible.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when(position) {
                0 -> {
                    holder as AlbumViewHolder
                    holder.bind(albums)
                }

                1 -> {
                    holder as PlaylistViewHolder
                    holder.bind(playlist)

                    if (helper.preferences().getBoolean("overlay_search_audio", true)) {
                        holder.searchEdit.visibility = View.VISIBLE
                        holder.searchIcon.visibility = View.VISIBLE

                    } else {
                        holder.searchEdit.visibility = View.GONE
                        holder.searchIcon.visibility = View.GONE
                    }
                }

            }

        }

        /**
         * Only String payloads are used, and each one is written into the search box; the scene
         * sends "" to clear the search.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
            super.onBindViewHolder(holder, position, payloads)

            if (position == 1) {
                holder as PlaylistViewHolder

                payloads.forEach {
                    if (it is String) {
                        holder.searchEdit.setText(it)
                    }
                }
            }
        }
    }

    /**
     * Hosts the album list; a click looks up the album at that position, ignores a null result and
     * passes the album to the callback.
     */
    private class AlbumViewHolder(
        itemView: View,
        callback: (AudioAlbum) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val adapter = AudioAlbumAdapter()
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerview)

        init {
            adapter.setOnItemClickListener(object : BaseListAdapter.ItemClickListener(recyclerView) {
                override fun onItemClick(view: View?, position: Int) {
                    val album = adapter.getItem(position) ?: return

                    callback(album)
                }
            })

            recyclerView.adapter = adapter
        }

        /**
         * Replaces the whole inner list with the given albums and redraws it.
         */
        fun bind(list: List<AudioAlbum>?) {
            adapter.clearItems()
            adapter.addAllItems(list)

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The search views are public so the page adapter can set their visibility and text.
     */
    private class PlaylistViewHolder(
        itemView: View,
        callback: (AudioSource) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        private val adapter = AudioAdapter(context)
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.recyclerview)

        val searchEdit = itemView.findViewById<EditText>(R.id.edtSearch)
        val searchIcon = itemView.findViewById<ImageView>(R.id.ivSearch)

        init {

            searchEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Each edit filters the track list by the new text.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        adapter.filter(s.toString())
                    }
                }
            })

            adapter.setOnItemClickListener(object : BaseListAdapter.ItemClickListener(recyclerView) {
                override fun onItemClick(view: View?, position: Int) {
                    val item = adapter.getItem(position) ?: return

                    callback(item)
                }
            })

            recyclerView.adapter = adapter
        }

        /**
         * Replaces the inner list with the playlist's tracks; a null playlist passes a null list.
         */
        fun bind(playlist: Playlist?) {
            adapter.clearItems()
            adapter.addAllItems(playlist?.list)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Row layout root is a TextView showing the album name, or empty text when the item is null.
     */
    private class AudioAlbumAdapter : BaseListAdapter<AudioAlbum>() {
        override fun getItemLayoutId(viewType: Int): Int = R.layout.item_overlay_album

        override fun createViewHolder(itemView: View, viewType: Int): ViewHolder = SparseViewHolder(itemView)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder as SparseViewHolder

            (holder.itemView as TextView).text = getItem(position)?.name ?: ""
        }
    }

    /**
     * Plain holder; the row root is cast to TextView when bound.
     */
    private class AudioItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * A null filtered list means every item is shown; a non-null one, even empty, limits the rows
     * to the matches.
     */
    private class AudioAdapter(
        private val context: Context,
    ) : BaseListAdapter<AudioSource>() {
        private var filtered: List<AudioSource>? = null

        /** 无 scheme 时取路径最后一段，否则通过内容解析获取文件名 */
        private fun getFileName(context: Context, uriString: String?): String {
            // A URI without a scheme is treated as a plain path, e.g. "music/a.mp3" gives "a.mp3";
            // one with a scheme gets its name from FileUtils.
            val uri = Uri.parse(uriString) ?: return ""

            return if (uri.scheme == null) {
                uri.lastPathSegment ?: ""
            } else {
                FileUtils.getFileName(context, uri) ?: ""
            }
        }

        fun clearFilter() {
            filter(null)
        }

        /**
         * Blank or null text removes the filter; otherwise each item whose file name contains the
         * text is kept, matched case-sensitively, so "lo" matches "hello.mp3" but not "LOVE.mp3".
         * A file name is resolved for every item on each call.
         */
        fun filter(text: String?) {
            if (text.isNullOrBlank()) {
                filtered = null

            } else {
                val oldList = items
                val newList = mutableListOf<AudioSource>()

                oldList.forEach {
                    if (getFileName(context, it.uri).contains(text)) {
                        newList.add(it)
                    }
                }

                filtered = newList
            }

            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // An empty match list reports zero rows, since only a null list falls back to the full
            // count.
            return filtered?.size ?: super.getItemCount()
        }

        override fun getItemLayoutId(viewType: Int): Int = R.layout.item_audio_overlay

        override fun createViewHolder(itemView: View, viewType: Int): ViewHolder = AudioItemViewHolder(itemView)

        /**
         * While filtering, a position past the end of the filtered list falls back to the
         * unfiltered item at the same position.
         */
        override fun getItem(position: Int): AudioSource? {
            return if (filtered == null) {
                super.getItem(position)
            } else {
                filtered?.getOrNull(position) ?: super.getItem(position)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder as AudioItemViewHolder

            // The file name is resolved again on each bind and shown as the row text.
            val item = getItem(position)
            val fileName = getFileName(holder.itemView.context, item?.uri)

            (holder.itemView as TextView).text = fileName
        }

    }
}
