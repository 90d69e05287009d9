/*
 * Shows files to pick from and adds the picked ones to the album selected in MainViewModel. The
 * arguments choose the source: MediaStore audio, MediaStore zips, or a folder that tapping
 * directories walks into. DocFileViewModel does the listing and reports through uiState, which
 * drives the progress bar and the adapter's files. The adapter keeps the current folder and the
 * selection.
 */
package com.evvator.vap.explorer

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.playlist.AppViewModelOwner
import com.evvator.vap.MainViewModel
import com.evvator.vap.common.doc.DocFile
import explorer.DocFileAdapter
import filters.DocFileFilter
import java.io.File
import toast.ToastHelper

/**
 * Lists the audio files (mode 3) or zip files (mode 4) that the MediaStore reports, or a folder
 * (path, the storage root by default); the chosen files are added to the selected album.
 */
class FileListFragment : Fragment() {

    /**
     * Scoped to the activity, so the listing state is shared with that activity's other fragments.
     */
    private val viewModel: DocFileViewModel by lazy {
        ViewModelProvider(requireActivity())[DocFileViewModel::class.java]
    }

    /**
     * Taken from the app-wide owner, the same one the activity and overlay use, so the selected
     * album is shared with them.
     */
    private val mainViewModel: MainViewModel by lazy {
        ViewModelProvider(AppViewModelOwner.instanceFor(requireActivity().application))[MainViewModel::class.java]
    }

    /**
     * Hidden files are left out.
     */
    private val filter = DocFileFilter { !it.name.startsWith(".") }

    private lateinit var adapter: DocFileAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        adapter = DocFileAdapter(null, ArrayList())
        adapter.onItemClickListener = object : DocFileAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, view: View, position: Int) {
                // A position with no item is ignored; a folder opens, and a file toggles its
                // selection.
                val item = adapter.getItem(position) ?: return
                when {
                    item.isDirectory -> openDirectory(item)
                    adapter.isSelected(item) -> adapter.deselect(item)
                    else -> adapter.select(item)
                }
            }
        }
        recyclerView.adapter = adapter

        view.findViewById<Button>(R.id.btnAdd).setOnClickListener {
            if (adapter.selectedFiles.isNotEmpty()) {
                // Nothing happens with an empty selection; the selection is copied into a new list
                // before it is cleared.
                mainViewModel.addDocsToPlaylist(mainViewModel.selectedAlbum?.name, ArrayList(adapter.selectedFiles))
                adapter.clearSelection()
                adapter.notifyDataSetChanged()
            }
        }

        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            progress.visibility = if (state is UiState.Loading) View.VISIBLE else View.GONE
            when (state) {
                is UiState.Success -> {
                    adapter.files = state.files
                    adapter.notifyDataSetChanged()
                }
                is UiState.Error -> ToastHelper.show("读取文件失败")
                else -> {}
            }
        }

        val args = requireArguments()
        // Any mode but 3 or 4, including the 0 stored for a null mode, lists a folder: ARG_PATH,
        // or the external storage root when it is absent.
        when (args.getInt(ARG_MODE)) {
            MODE_AUDIO -> viewModel.listMediaFiles(filter)
            MODE_ZIP -> viewModel.listZipFiles()
            else -> openDirectory(
                DocFile.factory.fromFile(
                    File(args.getString(ARG_PATH) ?: Environment.getExternalStorageDirectory().absolutePath)
                )
            )
        }
    }

    private fun openDirectory(directory: DocFile) {
        // The folder is set and the selection cleared before listing, so no selection carries over
        // between folders.
        adapter.currentDir = directory
        adapter.clearSelection()
        viewModel.listDirectory(directory, filter)
    }

    companion object {
        private const val ARG_MODE = "mode"
        private const val ARG_PATH = "path"
        const val MODE_AUDIO = 3
        const val MODE_ZIP = 4

        @JvmStatic
        fun newInstance(mode: Int?, path: String?): FileListFragment {
            return FileListFragment().apply {
                arguments = Bundle().apply {
                    // A null mode is stored as 0, which opens a folder.
                    putInt(ARG_MODE, mode ?: 0)
                    putString(ARG_PATH, path)
                }
            }
        }
    }
}
