/*
 * Shows a scrolling list of rendered pages. The view is inflated, and a RecyclerView is wired to a
 * PreviewAdapter that starts empty. The fragment observes the pages LiveData of a
 * RenderingViewModel scoped to itself and hands each emitted list to the adapter. When the view is
 * torn down, the observers are removed and the cache is cleared.
 */
package com.torrofen.rendering.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torrofen.printhand.rendering.RenderedPage as IPage
import com.torrofen.printhand.rendering.R
import com.torrofen.rendering.ui.adapter.PreviewAdapter
import com.torrofen.rendering.viewmodel.RenderingViewModel

import java.util.ArrayList
import java.util.HashMap

class ActivityPreviewFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var previewAdapter: PreviewAdapter
    private var cache: HashMap<Any, Any>? = null

    /**
     * Empties the cache map if one exists, and does nothing while it is null.
     */
    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_activity_preview, container, false)

        // Starts with an empty list, so rows appear only once the observer below delivers pages.
        previewAdapter = PreviewAdapter(arrayListOf())

        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView = result.findViewById(R.id.list_preview)
        // Tells RecyclerView that its own size does not depend on the adapter contents, so a
        // content change need not relayout the list itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = previewAdapter

        val viewModel = ViewModelProviders.of(this).get(RenderingViewModel::class.java)
        // The cast assumes each emitted value is an ArrayList of pages; any other list type throws
        // ClassCastException.
        viewModel.getPages().observe(this, Observer {
            previewAdapter.setItems(it as ArrayList<IPage>)
        })

        (result.findViewById<View>(R.id.preview_prefix) as AppCompatTextView).text = "MockPrefix"
        (result.findViewById<View>(R.id.preview_name) as AppCompatTextView).text = "MockName"
        (result.findViewById<View>(R.id.preview_description) as AppCompatTextView).text = "MockDescription"

        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // ViewModelProviders returns the same view model for this fragment, so this removes the
        // observer added in onCreateView; without it, a recreated view would register a second
        // observer beside the first.
        ViewModelProviders.of(this).get(RenderingViewModel::class.java).getPages().removeObservers(this)
        clearCache()
    }
}
