/*
 * Shows one album's audio list in a RecyclerView, where the user reorders items by dragging,
 * removes them by swiping with a snackbar undo, and plays an item in a dialog. onCreate takes the
 * album id and path from saved state or arguments. onCreateView gets a shared MainViewModel and a
 * fragment-scoped PlaylistViewModel, builds the views and registers with EventBus. onViewCreated
 * observes the playlist and event LiveData and starts the load. Removed items stay pending in the
 * adapter until a snackbar timeout, the next swipe or onDestroyView hands them to deleteAudios,
 * and the order is saved on pause and view teardown unless exitFragment has set finishing.
 */
package com.evvator.vap

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.evvator.vap.bean.AudioAlbum
import com.evvator.vap.ui.AlbumStore
import com.evvator.vap.bean.toUri

import app.ui.binding.FragmentPlayListBinding
import decoration.AlbumDividerDecoration
import app.dialog.AppProgressDialog
import app.dialog.PlayAudioDialog
import event.PlaylistChangedEvent
import launcher.UriLauncher
import playlist.PlaylistAdapter
import app.recycler.BaseListAdapter
import app.playlist.AppViewModelOwner
import app.playlist.PlaylistViewModel
import app.playlist.PlaylistViewModel.InfoEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AlbumDetailFragment : Fragment() {
    private lateinit var binding: FragmentPlayListBinding
    private lateinit var viewModelProvider: ViewModelProvider

    private lateinit var viewModel: MainViewModel
    lateinit var playlistViewModel: PlaylistViewModel

    private lateinit var adapter: PlaylistAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    private var snackbar: Snackbar? = null
    /**
     * Set only by exitFragment. Once true, saveOrder does nothing and onDestroyView neither saves
     * nor deletes pending items, so an album being deleted is not written back.
     */
    private var finishing: Boolean = false
    /**
     * At most one dialog is held, because showProgressDialog closes the previous one before
     * showing a new one.
     */
    private var progressDialog: AppProgressDialog? = null

    /**
     * Compared with PlaylistChangedEvent ids and passed to updateAlbumCount and deleteAlbum.
     */
    private var albumId: Long = AlbumStore.NO_ID
    /**
     * Assigned in onCreate before any view code reads it; updateAlbum and playlist events can
     * replace it, and every load, delete and share uses the current value.
     */
    private lateinit var albumPath: String

    /**
     * Needs binding, viewModel and playlistViewModel to be set already, because the callbacks
     * below read them; onCreateView calls it after creating all three.
     */
    private fun setupViews() {
        adapter = PlaylistAdapter()
        // Up and down drags reorder items; a swipe toward either horizontal edge removes one.
        itemTouchHelper = ItemTouchHelper(object :
            ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                Log.d("Test", "from pos: ${viewHolder.adapterPosition}, to pos: ${target.adapterPosition}")
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                // A fast drag can jump several rows at once, so the item is shifted, as the move
                // notice tells the list, rather than swapped.
                adapter.moveItem(from, to)
                // Returning true tells ItemTouchHelper the move was applied, so the drag goes on
                // from the new position.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                Log.d("Test", "layout pos: ${viewHolder.layoutPosition}, adapter pos: ${viewHolder.adapterPosition}")

                // The item is only held as removed in the adapter; the files are deleted later,
                // when the snackbar closes without undo. A new swipe commits the removal still
                // pending from the last one, since the adapter holds only one.
                playlistViewModel.deleteAudios(albumPath, adapter.consumePendingRemoval())
                // The earlier pending removal is consumed before this one replaces it. Example:
                // swipe A, then swipe B before the snackbar times out; A is deleted at the second
                // swipe and only B stays undoable.
                adapter.removeItem(viewHolder.adapterPosition)
                // Showing a new snackbar replaces the visible one; that dismissal is not a
                // timeout, so the older callback does not delete anything a second time.
                snackbar = Snackbar.make(binding.recyclerView, "删除选项", Snackbar.LENGTH_LONG)
                    .setAction("撤销") {
                        // Puts the pending item back into the list.
                        adapter.undoRemoval()
                    }
                    .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            // Only a timeout commits the pending removals; the next swipe commits
                            // them in onSwiped. Pressing undo or dismissing it in code leaves them
                            // pending, and onDestroyView deletes whatever is still pending.
                            if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                                playlistViewModel.deleteAudios(
                                    albumPath,
                                    adapter.consumePendingRemoval()
                                )
                            }
                        }
                    })
                snackbar?.show()
            }

            override fun getDragDirs(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int {
                // Dragging and swiping only while the flag is set
                return if (viewModel.busy.value == true) {
                    // The superclass returns the drag flags given to the constructor, UP or DOWN.
                    super.getDragDirs(
                        recyclerView,
                        viewHolder
                    )
                } else {
                    // Zero flags mean this row cannot be dragged.
                    0
                }
            }

            override fun getSwipeDirs(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int {
                return if (viewModel.busy.value == true) {
                    super.getSwipeDirs(
                        recyclerView,
                        viewHolder
                    )
                } else {
                    0
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
        adapter.setItemTouchHelper(itemTouchHelper)

        // Only taps on the view with id action are handled; taps elsewhere in a row do nothing.
        adapter.setOnItemClickListener(object : BaseListAdapter.ItemClickListener(binding.recyclerView) {
            override fun onItemClick(
                view: View?,
                position: Int,
            ) {
                when (view?.id) {
                    R.id.action -> {
                        if (viewModel.busy.value == true) {
                            return
                        }

                        // getItem can give null, for example for a stale position, and then
                        // nothing is played.
                        val audio = adapter.getItem(position)
                        audio?.let {
                            try {
                                // The dialog receives both the item's own uri and one built from
                                // albumPath. Any exception while creating or showing it is printed
                                // and swallowed.
                                PlayAudioDialog(requireActivity(), audio.uri, audio.toUri(requireContext(), albumPath)).show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        })
        binding.recyclerView.adapter = adapter

        val dec = AlbumDividerDecoration(requireContext(), RecyclerView.VERTICAL, R.color.divider_color)
        dec.setDividerHeight(resources.getDimensionPixelSize(R.dimen.audio_list_divider_height))
        binding.recyclerView.addItemDecoration(dec)

        // Closing the snackbar here is not a timeout, so its removal stays pending until the next
        // swipe or onDestroyView.
        viewModel.busy.observe(viewLifecycleOwner) {
            if (!it) {
                // Not busy, dismiss the snackbar
                snackbar?.dismiss()
            }
        }
        // Each uri posted by sharePlaylist's work is handed to UriLauncher for this fragment.
        playlistViewModel.shareUriLive.observe(viewLifecycleOwner) { uri ->
            UriLauncher.get(this).launch(uri, 7)
        }
    }

    /**
     * Writes the adapter's current order through the view model and sets the album's count to the
     * list size.
     */
    private fun saveOrder() {
        if (finishing) {
            return
        }

        val playlist = adapter.items
        playlistViewModel.savePlaylist(playlist)
        viewModel.updateAlbumCount(albumId, playlist.size)
    }

    /**
     * The InfoEvent is posted first so the eventLive observer shows the progress dialog before
     * sharing starts; a later event of another type closes it.
     */
    fun sharePlaylist(zipName: String) {
        playlistViewModel.eventLive.value = InfoEvent("正在处理...")
        playlistViewModel.sharePlaylist(albumPath, zipName)
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until a non-Info event arrives or
     * dismissProgressDialog runs.
     */
    private fun showProgressDialog(info: InfoEvent) {
        dismissProgressDialog()

        val progress = AppProgressDialog(requireActivity())
        progress.apply {
            setTitle(info.info)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
        progressDialog = progress
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun currentAlbumPath(): String = albumPath

    /**
     * Name and icon are changed in place on the current playlist value, which notifies no
     * observer; the list is then reloaded from the new path.
     */
    fun updateAlbum(album: AudioAlbum) {
        this.albumPath = album.name

        // 更新视图
        playlistViewModel.playlistLive.value?.also {
            it.name = album.name
            it.icon = album.icon
        }

        // 重新加载列表
        playlistViewModel.loadPlayList(albumPath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state comes first because albumPath can change after creation, through updateAlbum
        // or a playlist event. The id is NO_ID and the path is empty when neither source has them.
        albumId = savedInstanceState?.getLong(ARG_ALBUM_ID) ?: arguments?.getLong(ARG_ALBUM_ID) ?: AlbumStore.NO_ID
        albumPath = savedInstanceState?.getString(ARG_PATH) ?: arguments?.getString(ARG_PATH) ?: ""
    }

    /**
     * Both values are saved because albumPath may differ from the arguments, and onCreate reads
     * saved state first.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ARG_ALBUM_ID, albumId)
        outState.putString(ARG_PATH, albumPath)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentPlayListBinding.inflate(layoutInflater)

        // MainViewModel comes from a provider built on the application-level object from
        // AppViewModelOwner, while PlaylistViewModel is scoped to this fragment.
        val factory = AppViewModelOwner.instanceFor(requireActivity().application)
        viewModelProvider = ViewModelProvider(factory)
        viewModel = viewModelProvider.get(MainViewModel::class.java)
        playlistViewModel = ViewModelProvider(this).get(PlaylistViewModel::class.java)

        setupViews()

        // Registered only while the view exists, since the event handler uses the adapter;
        // onDestroyView unregisters.
        EventBus.getDefault().register(this)

        return binding.root
    }

    override fun onDestroyView() {
        // Unregistering first stops events from reaching the adapter during teardown.
        EventBus.getDefault().unregister(this)

        // Dismissing here is not a timeout, so the pending removal is deleted explicitly below.
        snackbar?.dismiss()
        if (!finishing) {
            saveOrder()
            playlistViewModel.deleteAudios(albumPath, adapter.consumePendingRemoval())
        }

        super.onDestroyView()
    }

    /**
     * Saving on pause keeps the order when the view outlives this call; onDestroyView saves again.
     */
    override fun onPause() {
        super.onPause()
        saveOrder()
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the handler never runs inside
     * the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onUpdatePlaylistEvent(event: PlaylistChangedEvent) {
        // Events for other albums are ignored. A match takes the new path from the event, shows
        // its list at once, then reloads from that path.
        if (event.playlist.id == albumId) {
            albumPath = event.playlist.name

            // A null list is shown as an empty list.
            val list = event.playlist.list ?: mutableListOf()
            adapter.setItems(list)
            adapter.notifyDataSetChanged()
            playlistViewModel.loadPlayList(albumPath)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Each playlist value replaces all adapter items; a null value or list clears them.
        playlistViewModel.playlistLive.observe(viewLifecycleOwner) {
            val lst = it?.list ?: mutableListOf()
            adapter.setItems(lst)
            adapter.notifyDataSetChanged()
        }

        // Null values are ignored; an InfoEvent shows its text in the progress dialog, and any
        // other event closes it.
        playlistViewModel.eventLive.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }

            if (it is InfoEvent) {
                showProgressDialog(it)
            } else {
                dismissProgressDialog()
            }
        }

        // start load the playlist
        playlistViewModel.loadPlayList(albumPath)
    }

    /**
     * finishing is set before popBackStack so the teardown skips saving the order and deleting
     * pending items for the album that deleteAlbum removes.
     */
    fun exitFragment() {
        finishing = true

        viewModel.deleteAlbum(albumId)

        parentFragmentManager.popBackStack() // exit detail fragment
    }

    companion object {
        const val ARG_ALBUM_ID = "album_id"
        const val ARG_PATH = "path"

        @JvmStatic
        fun newInstance(albumId: Long?, path: String?): AlbumDetailFragment {
            val fragment = AlbumDetailFragment()

            val args = Bundle()
            // A null album id is stored as NO_ID, the same value onCreate uses when the id is
            // missing.
            args.putLong(ARG_ALBUM_ID, albumId ?: AlbumStore.NO_ID)
            args.putString(ARG_PATH, path)
            fragment.arguments = args

            return fragment
        }
    }
}
