/*
 * Shows a code obtained earlier, reusing the submit layout: the progress bar is hidden and the
 * screen shows success text naming ELog.contactName, the code in one of two text views, and a
 * close button. Launch it through start, which passes the code as an extra. Tapping the code
 * copies it to the clipboard and shows a toast, and the activity always reports RESULT_OK.
 */
package app.caldelor.elog.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.caldelor.elog.ELog
import app.caldelor.elog.ELogConfig
import app.caldelor.elog.R

class AlreadySentActivity : Activity() {

    companion object {
        private const val ARG_CODE = "code.string"

        internal fun start(ctx: Activity, code: String) {
            val intent = Intent(ctx, AlreadySentActivity::class.java)
            intent.putExtra(ARG_CODE, code)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.elog_activity_submit)

        setStatusBarColor(ELogConfig.toolbarBackgroundColor)

        // start always puts this extra, and the !! throws if the activity is launched some other
        // way without it.
        val code = intent.getStringExtra(ARG_CODE)!!

        val bar = findViewById<ProgressBar>(R.id.elog_submit_progress)
        bar.visibility = View.GONE

        findViewById<TextView>(R.id.elog_submit_text).text = getString(R.string.elog_send_success, ELog.contactName)

        // An all-digit code such as 123456 goes to the number view, and one like AB12 goes to the
        // mixed view; an empty code counts as all digits.
        val codeIsNumber = code.all { char -> char.isDigit() }
        if (codeIsNumber) {
            val tv = findViewById<TextView>(R.id.elog_submit_code_number)
            setCopyOnClick(tv, code)
        } else {
            val tv = findViewById<TextView>(R.id.elog_submit_code_mixed)
            setCopyOnClick(tv, code)
        }

        setResult(Activity.RESULT_OK)

        findViewById<TextView>(R.id.elog_submit_text).visibility = View.VISIBLE

        findViewById<Button>(R.id.elog_submit_close).visibility = View.VISIBLE
        findViewById<Button>(R.id.elog_submit_close).setOnClickListener { finish() }
    }

    /**
     * The click copies the view's current text, which is the code set on the line below.
     */
    private fun setCopyOnClick(tv: TextView, code: String) {
        tv.text = code
        tv.visibility = View.VISIBLE
        tv.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("code", tv.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.elog_copied), Toast.LENGTH_SHORT).show()
        }
    }
}
