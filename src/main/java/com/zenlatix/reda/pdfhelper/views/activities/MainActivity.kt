/*
 * Home screen that lists favorite pages grouped per device file and offers a button leading to the
 * device-book list. A factory builds the MainActivityViewModel, which exposes two LiveData. A
 * permission flag opens DeviceBooksActivity when true, and a favorites list either fills the
 * RecyclerView or shows a clickable hint. Both observers write a value back after handling, so
 * each result is acted on once. Favorites reload on create, on restart, on a hint tap and after a
 * granted permission result with request code 1. The adapter reports its file count back through
 * checkIfWeShouldDisplayNoFavoritesFoundLayout.
 */
package com.zenlatix.reda.pdfhelper.views.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlatix.reda.pdfhelper.R
import com.zenlatix.reda.pdfhelper.adapters.FavoritesOfBooksAdapter
import com.zenlatix.reda.pdfhelper.models.classes.FavoritePagesOfDeviceFile
import com.zenlatix.reda.pdfhelper.utilities.managers.RuntimePermissionsManager
import com.zenlatix.reda.pdfhelper.utilities.managers.SharedPreferencesManager
import com.zenlatix.reda.pdfhelper.viewmodels.MainActivityViewModel

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), FavoritesOfBooksAdapter.FavoritesOfBooksAdapterInterface {

    // Set in initViewModel. viewsConfig runs before it because viewsConfig touches only views.
    private lateinit var viewModel: MainActivityViewModel

    /**
     * Override Functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewsConfig()
        initViewModel()
        setObservers()
        viewModel.getFavoritePagesForBooks()
        setListeners()

    }

    // onRestart follows a stop, for example on returning from DeviceBooksActivity or
    // SettingsActivity, so favorites changed there are reloaded.
    override fun onRestart() {

        /**
         * Refresh the list of favorite books.
         */
        viewModel.getFavoritePagesForBooks()

        super.onRestart()
    }

    /**
     * Views Configuration
     */
    private fun viewsConfig(){

        setSupportActionBar(toolBar)

        supportActionBar?.let {
            it.title = getString(R.string.favorites)
        }

        favoritesOfBooks.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

    }

    /**
     * Initializing ViewModel
     */
    private fun initViewModel(){

        // The ViewModel needs a SharedPreferencesManager and a RuntimePermissionsManager, so it is
        // built here. The factory is used only when the store has no instance yet. The unchecked
        // cast holds because only MainActivityViewModel is requested.
        val factory = object : ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MainActivityViewModel(SharedPreferencesManager(this@MainActivity),
                RuntimePermissionsManager(this@MainActivity, 1)) as T
            }
        }

        viewModel = ViewModelProviders.of(this, factory)[MainActivityViewModel::class.java]
        // A ViewModel kept across a rotation asks through this activity, not the destroyed one.
        viewModel.runtimePermissionsManager = RuntimePermissionsManager(this, 1)

    }

    /**
     * Initializing Observers
     */
    private fun setObservers(){

        viewModel.getPermissionGranted().observe(this, object : Observer<Boolean> {
            override fun onChanged(isGranted: Boolean?) {

                // A null value is ignored.
                isGranted?.let {

                    if(it){
                        startActivity(Intent(this@MainActivity, DeviceBooksActivity::class.java))
                        // Writing false consumes the grant so a re-subscription after rotation
                        // doesn't open DeviceBooksActivity again. The false delivery it triggers
                        // takes no action.
                        viewModel.getPermissionGranted().value = false
                    }

                }

            }
        })

        viewModel.getFavoritePagesOfDeviceFile().observe(this, object : Observer<ArrayList<FavoritePagesOfDeviceFile>?> {
            override fun onChanged(files: ArrayList<FavoritePagesOfDeviceFile>?) {

                // Null is the consumed state written at the end of this block, so it is skipped.
                files?.let {

                    if(files.isNotEmpty()){ //There are some favorite to be displayed.
                        displayRecyclerView()
                        // The activity is passed as the adapter's
                        // FavoritesOfBooksAdapterInterface, so the adapter can report its file
                        // count back to this screen.
                        favoritesOfBooks.adapter = FavoritesOfBooksAdapter(
                            this@MainActivity,
                            files,
                            SharedPreferencesManager(this@MainActivity),
                            RuntimePermissionsManager(this@MainActivity, 1),
                            this@MainActivity
                        )
                    }
                    else{ // [it] is empty: No favorites found.
                        // The hint layout is clickable only while it offers a reload. The tap
                        // handler clears this until a new result arrives.
                        noFavoritesForBooksLayout.isClickable = true
                        displayHint()
                        hint.text = getString(R.string.no_favorites_found)
                    }

                    // After this, a re-subscribed observer receives null and redraws nothing.
                    viewModel.getFavoritePagesOfDeviceFile().value = null //Clear the livedata.

                }

            }
        })

    }

    /**
     * Initializing Listeners
     */
    private fun setListeners(){

        openBook.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The ViewModel answers through getPermissionGranted, and a true value opens the
                // device-book list.
                viewModel.checkIfReadFilesPermissionGranted()
            }
        })

        noFavoritesForBooksLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // Blocking further taps prevents overlapping reloads. Click-ability returns on an
                // empty result, a non-granted permission result or an empty-list callback.
                noFavoritesForBooksLayout.isClickable = false
                hint.text = getString(R.string.loading)
                viewModel.getFavoritePagesForBooks()

            }
        })

    }

    /**
     * Display the "recyclerView" and hide "noFavoritesForBooks"
     */
    private fun displayRecyclerView(){
        noFavoritesForBooksLayout.visibility = View.GONE
        favoritesOfBooks.visibility = View.VISIBLE
    }

    /**
     * Display the "noFavoritesForBooks" and hide "recyclerView"
     */
    private fun displayHint(){
        noFavoritesForBooksLayout.visibility = View.VISIBLE
        favoritesOfBooks.visibility = View.GONE
    }

    /**
     * Reload the favorites if the permission was granted, otherwise show the "no favorites" hint.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Request code 1 matches the code given to every RuntimePermissionsManager here. Only the
        // first result is checked: [PERMISSION_GRANTED] reloads, while [] (an interrupted request)
        // or a denial falls to the else branch.
        if(requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            viewModel.getFavoritePagesForBooks()
        }
        else{
            // Any other request code also lands here. Only click-ability and text change, and
            // visibility stays as it was.
            noFavoritesForBooksLayout.isClickable = true
            hint.text = getString(R.string.no_favorites_found)
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The settings item this menu contains is handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        item?.let {

            // Other items, and a null item, go straight to super.
            if(it.itemId == R.id.settings){
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Override Interface Functions
     */

    override fun checkIfWeShouldDisplayNoFavoritesFoundLayout(filesSize: Int) {

        /**
         * Display the "No Favorites Found" layout if no files are left.
         */
        if(filesSize == 0){
            // A count of 0 swaps the list for the reload hint, and any positive count leaves the
            // list shown.
            noFavoritesForBooksLayout.isClickable = true
            hint.text = getString(R.string.no_favorites_found)
            displayHint()
        }

    }

}
