/*
 * Builds the explorer's landing screen from two RecyclerViews of shortcut tiles: a grid of
 * category and folder shortcuts, and a top row with one local-storage entry. Each tile is a
 * ShortcutItem that carries either a mode constant or an absolute path, and ShortcutAdapter
 * renders it. A tap on any tile goes through showFragment, which swaps in a FileListFragment for
 * that mode or path. Several folder paths depend on the installed package version, read through
 * getPackageVersionCode. On API 30 and later only the first three grid shortcuts are built.
 */
package com.evvator.vap.explorer

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import databinding.FragmentExplorerBinding
import decoration.GridItemDecoration
import androidx.core.content.pm.PackageInfoCompat
import app.recycler.ClickableListAdapter
import app.recycler.SparseViewHolder
import wechat.WeChatPaths
import java.io.File

class ExplorerFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not hold a destroyed
     * view hierarchy while it sits on the back stack after showFragment.
     */
    private var binding: FragmentExplorerBinding? = null
    /**
     * Throws NullPointerException if read outside the view lifecycle, such as before onCreateView
     * or after onDestroyView.
     */
    private val requireBinding get() = binding!!

    /**
     * Comes from the activity's ViewModelProvider, so fragments of the same activity share one
     * instance. It is created on first access, which needs the fragment to be attached.
     */
    private val viewModel: DocFileViewModel by lazy {
        ViewModelProvider(requireActivity())[DocFileViewModel::class.java]
    }

    companion object {
        @JvmStatic
        fun newInstance(): ExplorerFragment {
            return ExplorerFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentExplorerBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val itemDecoration = GridItemDecoration(requireActivity(), 3, android.R.color.transparent)
        // Both spacings read the same dimension, so the gaps between tiles are equal across and
        // down.
        itemDecoration.setHorizontalSpacing(
            requireContext().resources.getDimensionPixelSize(R.dimen.shortcut_grid_space)
        )
        itemDecoration.setVerticalSpacing(
            requireContext().resources.getDimensionPixelSize(R.dimen.shortcut_grid_space)
        )

        requireBinding.shortcutList.addItemDecoration(itemDecoration)
        // run returns its last expression, the configured adapter, and that becomes the grid's
        // adapter.
        requireBinding.shortcutList.adapter = run {

            val shortcutAdapter = ShortcutAdapter()

            // The audio and archive tiles use the (name, mode, icon) constructor, so path is null
            // and FileListFragment receives only the mode.
            shortcutAdapter.appendItem(
                ShortcutItem(
                    "音频",
                    FileListFragment.MODE_AUDIO,
                    R.drawable.ic_file_explorer_shortcut_audio
                )
            )
            shortcutAdapter.appendItem(
                ShortcutItem(
                    "压缩包",
                    FileListFragment.MODE_ZIP,
                    R.drawable.ic_file_explorer_shortcut_zip
                )
            )
            // Uses the (name, path, icon) constructor, so mode is 0 and the path is the absolute
            // Download folder on primary external storage.
            shortcutAdapter.appendItem(
                ShortcutItem(
                    "下载",
                    File(Environment.getExternalStorageDirectory(), "Download").absolutePath,
                    R.drawable.ic_file_explorer_shortcut_download
                )
            )

            // The remaining seven shortcuts are added only below API level 30. On 30 and later the
            // grid holds just the audio, archive and download tiles.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // A result of -1 means the package is absent or the lookup failed, and it takes
                // the same Android/data folder as new versions. For example, 1345 picks the legacy
                // folder and 1346 picks the Android/data one.
                val qqVersion = getPackageVersionCode("com.tencent.mobileqq")
                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "QQ",
                        File(
                            Environment.getExternalStorageDirectory(),
                            if (qqVersion == -1L || qqVersion >= 1346) {
                                "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv"
                            } else {
                                "tencent/QQfile_recv"
                            }
                        ).absolutePath,
                        R.drawable.ic_file_explorer_shortcut_qq
                    )
                )

                // There are three ranges. A version of -1 or 1086 and above takes the first
                // Android/data folder, 1083 to 1085 take the second, and 1082 and below take the
                // legacy folder. For example, 1084 fails the first test, passes > 1082 and gets
                // the second folder.
                val timVersion = getPackageVersionCode("com.tencent.tim")
                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "TIM",
                        File(
                            Environment.getExternalStorageDirectory(),
                            if (timVersion == -1L || timVersion >= 1086) {
                                "Android/data/com.tencent.tim/Tencent/TIMfile_recv"
                            } else if (timVersion > 1082) {
                                "Android/data/com.tencent.tim/Tencent/QQfile_recv"
                            } else {
                                "tencent/TIMfile_recv"
                            }
                        ).absolutePath,
                        R.drawable.ic_file_explorer_shortcut_tim
                    )
                )
                // The folder choice here comes from WeChatPaths.usesAndroidDataDir rather than
                // from a version read in this fragment.
                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "微信下载",
                        File(
                            Environment.getExternalStorageDirectory(),
                            if (WeChatPaths.usesAndroidDataDir()) {
                                "Android/data/com.tencent.mm/MicroMsg/Download"
                            } else {
                                "tencent/MicroMsg/Download"
                            }
                        ).absolutePath,
                        R.drawable.ic_file_explorer_shortcut_wx
                    )
                )

                // The last three shortcuts use fixed folders with no version check, and nothing
                // tests whether those folders exist on the device.
                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "百度网盘",
                        File(Environment.getExternalStorageDirectory(), "BaiduNetdisk").absolutePath,
                        R.drawable.ic_file_explorer_shortcut_baidu_disk
                    )
                )

                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "网易云音乐",
                        File(
                            Environment.getExternalStorageDirectory(), "netease/cloudmusic/Music"
                        ).absolutePath,
                        R.drawable.ic_file_explorer_shortcut_netease_music
                    )
                )

                shortcutAdapter.appendItem(
                    ShortcutItem(
                        "QQ音乐",
                        File(
                            Environment.getExternalStorageDirectory(), "qqmusic/song"
                        ).absolutePath,
                        R.drawable.ic_file_explorer_shortcut_qq_music
                    )
                )
            }

            // If getItem returns null for the position, the tap is ignored.
            shortcutAdapter.setOnItemClickListener { adapter, _, position ->
                adapter.getItem(position)?.let {
                    showFragment(it.mode, it.path)
                }
            }

            shortcutAdapter
        }

        // The top row holds a single entry: mode 0 with a null path is what FileListFragment
        // receives for local storage.
        requireBinding.topList.adapter = run {
            val shortcutAdapter = ShortcutAdapter(isTopShortcuts = true)

            shortcutAdapter.appendItem(
                ShortcutItem(
                    "本地存储",
                    0,
                    R.drawable.ic_file_explorer_shortcut_external_storage
                )
            )

            // Handles taps the same way as the grid's listener, written as an explicit object
            // instead of a lambda.
            shortcutAdapter.setOnItemClickListener(object : ClickableListAdapter.OnItemClickListener<ShortcutItem>{
                override fun onItemClick(
                    adapter: ClickableListAdapter<ShortcutItem>,
                    view: View?,
                    position: Int
                ) {
                    adapter.getItem(position)?.let {
                        showFragment(it.mode, it.path)
                    }
                }
            })

            shortcutAdapter
        }
    }

    /**
     * Returns the package's long version code, taken from longVersionCode on API 28 and later and
     * from versionCode below that. It returns -1 when getPackageInfo or any other step throws, for
     * example NameNotFoundException for an absent package.
     */
    private fun getPackageVersionCode(packageName: String): Long {
        var versionCode = -1L
        try {
            val packageManager = requireContext().packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: Exception) {
        }
        return versionCode
    }

    /**
     * Replaces the contents of the activity's content_container with a new FileListFragment and
     * adds the transaction to the back stack, so Back returns to this explorer. commit runs
     * asynchronously and throws if called after the activity has saved its state.
     */
    private fun showFragment(mode: Int?, path: String?) {
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.content_container, FileListFragment.newInstance(mode, path))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Holds either a mode or a path, and the secondary constructors fill the other with 0 or null.
     * Both take (String, X, Int), so an Int second argument selects the mode constructor and a
     * String? selects the path one.
     */
    data class ShortcutItem(
        val name: String,
        val mode: Int,
        val path: String?,
        @DrawableRes val icon: Int
    ) {
        constructor(name: String, mode: Int, icon: Int): this(name, mode, null, icon)
        constructor(name: String, path: String?, icon: Int): this(name, 0, path, icon)
    }

    /**
     * isTopShortcuts only selects the item layout; both rows bind their items the same way.
     */
    class ShortcutAdapter(
        private val isTopShortcuts: Boolean = false,
    ) : ClickableListAdapter<ShortcutItem>() {

        override fun createViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder {
            return SparseViewHolder(itemView)
        }

        /**
         * Sets the icon and name views by id through SparseViewHolder. A null item leaves the
         * recycled holder's previous contents in place.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as SparseViewHolder
            getItem(position)?.let {
                vh.setImageResource(R.id.icon, it.icon)
                vh.setText(R.id.name, it.name)
            }
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return if (isTopShortcuts) {
                R.layout.item_list_shortcut
            } else {
                R.layout.item_explorer_top_shortcut
            }
        }
    }
}
