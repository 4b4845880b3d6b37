/*
 * Tests location reminders under Robolectric. quickAdd types text into the quick-add dialog one
 * character at a time, optionally taps a point on the map, and saves. The tests then read
 * GeofencingClient.registrations, a map from request id to a registration holding the geofence and
 * the PendingIntent it fires. enter sends that PendingIntent with enter-transition extras, and
 * postedTitle reads the notification posted under a task's id. Each test grants location
 * permissions itself, because one test needs them missing at first.
 */
package com.zaldarel.swifttask

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.location.CircularGeofence
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.Task
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/**
 * A task at a place with coordinates gets a geofence, the geofence's event posts the task's
 * notification, and marking the task done removes the geofence (undo restores it).
 */
@RunWith(RobolectricTestRunner::class)
class GeofenceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tapped map point. The geofence must carry these exact coordinates, so the checks below
     * use a delta of 0.0.
     */
    private val market = LatLng(52.52, 13.405)
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startAsReturningUser()
    }

    @After
    fun reset() = resetSingletons()

    @Test
    fun placeGetsGeofenceWhoseEventPostsTaskAndDoneRemovesIt() {
        // Granting before saving lets the geofence register at save time, without a permission
        // prompt.
        shadowOf(app).grantPermissions(*locationPermissions)
        quickAdd("Buy milk @market", market)
        val task = tasks().single()

        val geofence = GeofencingClient.registrations.values.single().geofence as CircularGeofence
        assertEquals(market.latitude, geofence.latitude, 0.0)
        assertEquals(market.longitude, geofence.longitude, 0.0)

        enter(geofence.requestId)
        assertEquals("Buy milk", postedTitle(task.id!!))

        // Marking the task done removes the registration. The snackbar button below undoes that
        // and registers the same request id again.
        activity.presenter.onTaskDoneStateChanged(task.id!!, true)
        settle()
        assertTrue(GeofencingClient.registrations.isEmpty())

        activity.findViewById<Button>(R.id.floatingSnackbarButton).performClick()
        settle()
        assertEquals(listOf(geofence.requestId), GeofencingClient.registrations.keys.toList())
    }

    @Test
    fun geofenceStaysWhileAnotherOpenTaskSharesThePlace() {
        shadowOf(app).grantPermissions(*locationPermissions)
        quickAdd("Buy milk @market", market)
        // No map point is needed: "market" is now a known place. The two tasks share one
        // registration, which is why keys.single() below works.
        quickAdd("Buy bread @market")
        val (milk, bread) = tasks().sortedBy { it.id }
        val requestId = GeofencingClient.registrations.keys.single()

        activity.presenter.onTaskDoneStateChanged(milk.id!!, true)
        settle()
        // The geofence survives while another open task is still at the place.
        assertEquals(listOf(requestId), GeofencingClient.registrations.keys.toList())

        // The event notifies only the task still open there.
        enter(requestId)
        assertNull(postedTitle(milk.id!!))
        assertEquals("Buy bread", postedTitle(bread.id!!))

        activity.presenter.onTaskDoneStateChanged(bread.id!!, true)
        settle()
        assertTrue(GeofencingClient.registrations.isEmpty())
    }

    @Test
    fun withoutPermissionTheAppAsksFirstAndRegistersOnceGranted() {
        // Without permissions nothing is registered. An alert is shown first, and its positive
        // button leads to the permission request.
        quickAdd("Buy milk @market", market)
        assertTrue(GeofencingClient.registrations.isEmpty())

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        shadowOf(app).grantPermissions(*locationPermissions)
        // The permission result is delivered by calling the handler directly with every permission
        // granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        settle()

        assertNotNull(GeofencingClient.registrations.values.single())
    }

    /** Below Android 10 there is no background location to ask for: the other two are enough. */
    @Test
    fun belowAndroid10TheForegroundPermissionsAreEnough() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val sdk = Build.VERSION.SDK_INT
        // The real SDK level is restored in finally, so later tests see it even if quickAdd
        // throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            quickAdd("Buy milk @market", market)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertNotNull(GeofencingClient.registrations.values.single())
    }

    /**
     * Types the text into quick add; an unknown place is then picked on the map at pickAt.
     */
    private fun quickAdd(text: String, pickAt: LatLng? = null) {
        activity.findViewById<View>(R.id.fab).performClick()
        val dialog = activity.presenter.newTaskDialog
        val input = dialog.findViewById<EditText>(R.id.createTaskEditText)
        // Each character is appended and settled on its own, as separate keystrokes would arrive.
        text.forEach { input.append(it.toString()); settle() }
        if (pickAt != null) {
            dialog.findViewById<Button>(R.id.addLocationCoordinatesButton).performClick()
            settle()
            val map = activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            map.getMapAsync(object : OnMapReadyCallback {
                // Tapping the map at pickAt gives the new place its coordinates before the task is
                // saved.
                override fun onMapReady(googleMap: GoogleMap?) = googleMap!!.performClick(pickAt)
            })
            settle()
        }
        dialog.findViewById<View>(R.id.createTaskButton).performClick()
        settle()
    }

    /**
     * The host reports entering the geofence through the PendingIntent it was registered with.
     */
    private fun enter(requestId: String) {
        val pendingIntent: PendingIntent = GeofencingClient.registrations.getValue(requestId).pendingIntent
        // The extras carry the transition type and the triggering request ids under the keys
        // GeofencingEvent defines.
        pendingIntent.send(app, 0, Intent()
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_REQUEST_IDS, arrayListOf(requestId)))
        settle()
    }

    private fun postedTitle(taskId: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(taskId)
                ?.extras?.getCharSequence("android.title")?.toString()

    /**
     * Reads every task row through the DAO, done ones included.
     */
    private fun tasks(): List<Task> = inBackground { AppDatabase.createAndGetInstance(app).taskDao().getAll() }
}
