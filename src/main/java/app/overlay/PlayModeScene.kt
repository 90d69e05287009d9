/*
 * Lets the user pick a play mode from a four-row list and saves it to PlayerHelper when the enter
 * button is pressed. initViews wires the buttons and fills ModeAdapter, whose selectedIndex starts
 * at the stored mode and moves as rows are tapped. On enter, mode 1 may first need a storage
 * access check run on the IO dispatcher, with a loading overlay shown until it reports back, while
 * every other mode is saved at once. Each confirmed or cancelled path ends by popping the scene.
 */
package app.overlay

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvator.vap.MainViewModel
import com.evvator.vap.R
import com.evvator.vap.file.WxVoiceWatcherApi29Impl
import config.GlobalConfig
import app.ui.binding.SceneSelectPlayModeBinding
import decoration.AlbumDividerDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import launcher.AppLauncher
import app.overlay.control.PlayerHelper
import app.recycler.BaseListAdapter
import app.recycler.SparseViewHolder
import scene.BaseScene
import scene.SceneManager
import storage.StorageAccessHelper
import toast.ToastHelper
import app.playlist.AppViewModelOwner

class PlayModeScene(sceneManager: SceneManager) : BaseScene(sceneManager) {
    private lateinit var binding: SceneSelectPlayModeBinding
    private lateinit var adapter: ModeAdapter
    
    /**
     * Inflated once on first use and then reused, so the spinner animation is started only at that
     * first inflation; the container only supplies layout params, since attach is false.
     */
    private val loadingView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.dialog_scene_modal_loading, sceneContainer(), false)
            .apply {
                val progress = findViewById<ImageView>(R.id.iv_progress)
                progress.startAnimation(AnimationUtils.loadAnimation(progress.context, R.anim.anim_scence_modal_progress))
            }
    }

    /**
     * A View may have only one parent, so each call must be followed by hideLoading before the
     * next, or addView throws.
     */
    private fun showLoading() {
        sceneContainer().addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun hideLoading() {
        sceneContainer().removeView(loadingView)
    }

    /**
     * type is both the value stored as the play mode and, because rows are appended in type order,
     * the row index that ModeAdapter selects.
     */
    data class PlayMode(val type: Int, val name: String)

    private fun onNavBackClicked(view: View) {
        sceneManager.popScene()
    }

    private fun onTitleClicked(view: View) {
        sceneManager.popScene()
    }

    private fun onCancelClicked(view: View) {
        // 处理返回点击事件
        sceneManager.popScene()
    }

    /**
     * Does nothing when selectedMode is null, such as when selectedIndex falls outside the list.
     * Only mode 1 under the config flag waits on the access check, and the mode is stored only if
     * that check reports true; otherwise the scene stays open.
     */
    private fun onPlayModeClicked(view: View) {
        // 处理播放模式选择事件
        adapter.selectedMode?.let { selectedMode ->
            if (GlobalConfig.requiresWxAccessCheck() && selectedMode.type == 1) {
                showLoading()
                checkWxAvailability(
                    onAvailable = {
                        // Dismiss the loading view before updating the mode
                        hideLoading()
                        // Update the selected mode
                        PlayerHelper.getInstance(context).playMode = selectedMode.type
                        sceneManager.popScene()
                    },
                    onUnavailable = {
                        hideLoading()
                    }
                )
            } else {
                PlayerHelper.getInstance(context).playMode = selectedMode.type
                sceneManager.popScene()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.scene_select_play_mode, container, false)
        binding = SceneSelectPlayModeBinding.bind(view)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        // 在视图创建完成后，这里可以直接访问 ViewBinding 实例
        binding.navBackButton.setOnClickListener(this::onNavBackClicked)
        binding.titleText.setOnClickListener(this::onTitleClicked)
        binding.cancelButton.setOnClickListener(this::onCancelClicked)
        binding.enterButton.setOnClickListener(this::onPlayModeClicked)

        // The stored mode is used directly as the starting row, so a stored 2 checks the QQ row;
        // the appends must stay in type order 0 to 3 for that to hold.
        adapter = ModeAdapter(PlayerHelper.getInstance(context).playMode).apply {
            appendItem(PlayMode(0, "默认（外放）"))
            appendItem(PlayMode(1, "微信"))
            appendItem(PlayMode(2, "QQ"))
            appendItem(PlayMode(3, "TIM"))
        }
        binding.playModeRecycler.adapter = adapter

        adapter.setOnItemClickListener(object : BaseListAdapter.ItemClickListener(binding.playModeRecycler) {
            override fun onItemClick(view: View?, position: Int) {
                // NO_POSITION means the click has no adapter position, for example while the item
                // is being removed, so there is nothing to select.
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // 处理点击事件
                adapter.selectedIndex = position
                // Rebinds every row so the old check mark is cleared and the new one is drawn.
                adapter.notifyDataSetChanged()
            }
        })


        // 列表分隔线
        val dividerDecoration = AlbumDividerDecoration(context, LinearLayoutManager.VERTICAL, ColorDrawable(0x20FFFFFF)).apply {
            // No divider is drawn after the last row.
            setShowEndDivider(false)
            setDividerHeight(context.resources.getDimensionPixelSize(R.dimen.audio_list_divider_height))
        }

        binding.playModeRecycler.addItemDecoration(dividerDecoration)
    }

    /**
     * runCatching wraps the IO work, so an exception there is treated as unavailable, just like a
     * false result. The onCanceled path sets exporting on the shared MainViewModel, launches the
     * app and shows a toast asking the user to grant access in the app.
     */
    private fun checkWxAvailability(onAvailable: () -> Unit, onUnavailable: () -> Unit) {
        // The scene's scope runs on Main.immediate, so the callbacks touch views directly, and it
        // is cancelled when the scene is destroyed.
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    StorageAccessHelper.getInstance(context).requestAccess(
                        onFileScanner = { treeUri ->
                            WxVoiceWatcherApi29Impl(context, treeUri, null).runScanWxFiles()
                        },
                        onCanceled = {
                            ViewModelProvider(AppViewModelOwner.getInstance()).get(MainViewModel::class.java).exporting.value = true
                            AppLauncher.launchApp(context)
                            ToastHelper.show("未授予存储访问权限，请打开App授权")
                        }
                    )
                }
            }.onSuccess { isAvailable ->
                if (isAvailable) onAvailable() else onUnavailable()
            }.onFailure {
                onUnavailable()
            }
        }
    }

    /**
     * selectedIndex is a row position rather than a mode type, and selectedMode reads it back
     * through getItem, which may return null.
     */
    class ModeAdapter(var selectedIndex: Int = 0) : BaseListAdapter<PlayMode>() {
        // 获取当前选中的播放模式
        val selectedMode: PlayMode?
            get() = getItem(selectedIndex)

        override fun getItemLayoutId(viewType: Int): Int = R.layout.item_overlay_play_mode

        override fun createViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = SparseViewHolder(view)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position) ?: return
            val holderImpl: SparseViewHolder = holder as SparseViewHolder
            val nameView = holderImpl.getView(R.id.name) as TextView
            holderImpl.setText(R.id.name, item.name)

            // Resource id 0 makes setImageResource clear the check image, so a recycled holder
            // never keeps a stale mark on an unselected row.
            val checkId = if (selectedIndex == position) R.drawable.ic_baseline_check_20 else 0
            // 按模式设置图标
            when (item.type) {
                1 -> {
                    // 微信
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_wechat_small, 0, 0, 0)
                }
                // Types 2 and 3 share one icon; any other type, including 0, gets the default icon
                // at the start side.
                2, 3 -> {
                    // QQ
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_qq_small, 0, 0, 0)
                }
                else -> {
                    nameView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_play_mode_default, 0, 0, 0)
                }
            }
            holderImpl.setImageResource(R.id.check, checkId)
        }
    }
}
