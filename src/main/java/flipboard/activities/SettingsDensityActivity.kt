package flipboard.activities

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import flipboard.res.R
import flipboard.service.FlipboardManager

/**
 * How sections are laid out: as the section prefers, always as a package feed, or always as
 * classic pages (the "pref_key_section_layout_display_style" setting: "0", "1", "2").
 */
class SettingsDensityActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val group = RadioGroup(this)
        val padding = (resources.displayMetrics.density * 16).toInt()
        group.setPadding(padding, padding, padding, padding)
        val choices = listOf("0" to R.string.section_layout_default, "1" to R.string.section_layout_package, "2" to R.string.section_layout_classic)
        val current = FlipboardManager.instance.prefs.getString(PREF_KEY, "0")
        for ((index, choice) in choices.withIndex()) {
            val button = RadioButton(this)
            button.id = index + 1
            button.setText(choice.second)
            group.addView(button)
            if (choice.first == current) {
                group.check(button.id)
            }
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            choices.getOrNull(checkedId - 1)?.let { FlipboardManager.instance.prefs.edit().putString(PREF_KEY, it.first).apply() }
        }
        setContentView(group)
        intent.getStringExtra("extra_section_id")?.let { sectionId ->
            title = FlipboardManager.instance.user.getSectionById(sectionId)?.getTitle() ?: getString(R.string.settings_section_layout)
        }
    }

    override fun getPageName(): String = "settings_density"

    companion object {
        const val PREF_KEY = "pref_key_section_layout_display_style"
    }
}
