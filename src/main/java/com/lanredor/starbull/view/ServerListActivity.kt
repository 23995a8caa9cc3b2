/*
 * Lets the user pick a trading server from a searchable list and makes it the app's current
 * server. On creation the list is filled from the view model. A repository fetch then runs, and on
 * success it redraws the list through setDataChanged, the same path the search box uses on each
 * edit. Choosing a row stores the server through the view model and the repository, deletes every
 * stored SymbolRealm row and closes the screen. If the chosen name differs from the server active
 * when the screen was built, biometric login is switched off and the first-run flag is set again.
 */
package com.lanredor.starbull.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.global.AppConfig
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Server
import com.lanredor.starbull.data.model.realm.SymbolRealm
import com.lanredor.starbull.data.repository.ServersRepository
import com.lanredor.starbull.databinding.ActivityServerListBinding
import com.lanredor.starbull.interfaces.ServerItemClickListener
import com.lanredor.starbull.view.adapter.ServerRecyclerAdapter
import com.lanredor.starbull.view.viewmodel.ServerListViewModel
import io.realm.Realm
import java.util.ArrayList

class ServerListActivity : BaseActivity(), ServerItemClickListener {
    private lateinit var serverViewModel: ServerListViewModel
    private lateinit var binding: ActivityServerListBinding
    private lateinit var mAdapter: ServerRecyclerAdapter
    /**
     * Read once when the activity object is constructed, so onCellClickListener compares the pick
     * against the server that was active on entry.
     */
    private val prevServerName = AppManager.getInstance().currentServerName


    /**
     * Last text from the search box; setDataChanged decides from its length whether to filter,
     * show all or do nothing.
     */
    var mSearchKeyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        AppConfig.setActivityModes(this@ServerListActivity);
        super.onCreate(savedInstanceState)
        binding = ActivityServerListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        serverViewModel = ViewModelProvider(this@ServerListActivity).get(ServerListViewModel::class.java)
        this.setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeButtonEnabled(true);
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Right-to-left layout for Arabic needs the mirrored back icon
        if(AppManager.getInstance().currentLanguage().equals("ar",true)){
            binding.toolbar.setNavigationIcon(R.drawable.ic_forward)
        }

        // Order matters: mAdapter is lateinit, so it must be built before setObservers fills it
        // and before the search listener or the getServers callback calls setDataChanged.
        initializeRecyclerView()
        setListeners()
        setObservers()
        getServers()
    }

    private fun initializeRecyclerView() {

        // Starts with an empty list; setObservers supplies the first data.
        mAdapter = ServerRecyclerAdapter(
            ArrayList<Server>(),
            this@ServerListActivity
        )
        val rvServerList: RecyclerView = binding.rvServerList
        rvServerList.setHasFixedSize(true)
        rvServerList.layoutManager = LinearLayoutManager(this@ServerListActivity)
        rvServerList.adapter = mAdapter
        binding.progressBar.visibility = View.GONE
    }

    private fun setObservers(){
        // Shows the list the view model already holds, before the fetch in getServers has
        // answered.
        mAdapter.setData(serverViewModel.getServerList())
    }

    private  fun setListeners(){
        binding.serverSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int) {

            }

            override fun onTextChanged(s:CharSequence?, start:Int, before:Int, count:Int) {

            }

            // Each edit stores the whole text and re-filters; a keyword of 1 or 2 characters
            // changes nothing, so the list from the last qualifying keyword stays.
            override fun afterTextChanged(s: Editable?) {
                mSearchKeyword = s.toString()
                setDataChanged()
            }
        })
    }

    fun getServers() {
        ServersRepository.getInstance().getServers(object : RequestCallBack {
            override fun onSuccess(message: String) {
                // Redraws with the current keyword, so a search typed while loading still applies
                // to the fresh data.
                setDataChanged()
            }

            override fun onFailure(throwable: Throwable) {
                // On failure the list stays as it was and only a short toast with the network
                // message is shown.
                Toast.makeText(
                    ATraderApp.appContext,
                    this@ServerListActivity.getString(R.string.check_network),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, true)
    }


    fun setDataChanged() {
        // Filter only from 3 characters on; an empty keyword shows the full list again
        when {
            // For example "lon" (3 characters) filters, while "lo" matches no branch and leaves
            // the adapter untouched.
            mSearchKeyword.length >= 3 -> {
                mAdapter.setData(serverViewModel.getSearchedServersList(mSearchKeyword))
            }
            mSearchKeyword.isEmpty() -> {
                mAdapter.setData(serverViewModel.getServerList())
            }
        }
    }


    override fun onCellClickListener(server: Server) {
        serverViewModel.addServerToSharedPref(server)
        ServersRepository.getInstance().setCurrentServer(server)
        // Every SymbolRealm row is deleted inside one transaction before the screen closes.
        val realm = Realm.getDefaultInstance()
        val symbolRows = realm.where(SymbolRealm::class.java).findAll()
        realm.beginTransaction()
        symbolRows.deleteAllFromRealm()
        realm.commitTransaction()
        // The comparison ignores case, so picking "Alpha" when "alpha" was active keeps the
        // biometric and first-run settings.
        if (!prevServerName.equals(server.companyName,true)){
            ATraderApp.prefs.push(Constants.IS_BIOMETRIC_ENABLED, false)
            ATraderApp.prefs.push(Constants.IS_FIRST_RUN, true)
        }

        finish()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up button only closes the screen, with no server change.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
