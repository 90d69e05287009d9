package app.recycler

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A list of 300 x 600 px laid out with the adapter's rows; changes show at the next layout, unanimated. */
fun laidOutList(
    adapter: RecyclerView.Adapter<*>,
    list: RecyclerView = RecyclerView(RuntimeEnvironment.getApplication()),
    orientation: Int = RecyclerView.VERTICAL
): RecyclerView {
    list.layoutManager = LinearLayoutManager(list.context, orientation, false)
    list.adapter = adapter
    // Without an animator, changes show at the next layout with no animation to run.
    list.itemAnimator = null
    relayout(list)
    return list
}

fun relayout(list: RecyclerView) {
    // Exactly 300 x 600 px. With NumberAdapter's 100 px rows, three rows fill y 0 to 300 and leave
    // space below them.
    list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 300, 600)
}

/** Rows of 100 x 100 px showing their position. */
class NumberAdapter(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = count
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(100, 100) }) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = position.toString()
    }
}

/** Presses at (x, y) of the list; a long press is held past the long-press timeout before release. */
fun press(list: RecyclerView, x: Float, y: Float, long: Boolean = false) {
    val down = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    // Advances the clock 100 ms past the long-press timeout, so the long-press callback fires
    // before the release.
    if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
    val up = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0))
    // Runs the callbacks posted by the release, such as the click.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps row 1, long-presses row 2, then taps and long-presses below the rows; gives what the listener reported. */
fun touchRows(listener: (RecyclerView, MutableList<String>) -> RecyclerView.OnItemTouchListener): List<String> {
    val events = ArrayList<String>()
    val list = laidOutList(NumberAdapter(3))
    list.addOnItemTouchListener(listener(list, events))
    // y 150 falls in row 1 (100 to 200) and 250 in row 2. y 500 is below the three rows, which end
    // at 300.
    press(list, 50f, 150f)
    press(list, 50f, 250f, long = true)
    press(list, 50f, 500f)
    press(list, 50f, 500f, long = true)
    return events
}
