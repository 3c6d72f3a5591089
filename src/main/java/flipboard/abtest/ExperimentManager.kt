package flipboard.abtest

import androidx.core.content.edit
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.collect.JsonParser
import flipboard.service.FlipboardManager
import flipboard.toolbox.IdUtil

object ExperimentManager {
    private var testGroups: String? = null
    private var clientTestGroups: StringBuilder = StringBuilder()

    /**
     * returns string in format
     * "244_1,383_2,245_3,226_4,382_1,13_23,1_11,3_44,120_24"
     */
    @JvmStatic
    val runningExperiments: String
        get() {
            // if user is trying out experiments
            val expFromClient = FlipboardManager.getInstance().sharedPrefs.getString("experiments_from_client", null)
            // get the Firebase experiment set
            val firebaseValues: MutableList<String> = ArrayList()
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // Each matching key adds its string value unchanged, so those values must already be
            // in the "id_group" form.
            val firebaseExperimentKeys = firebaseRemoteConfig.getKeysByPrefix("flab_experiment_")
            for (key in firebaseExperimentKeys) {
                firebaseValues.add(firebaseRemoteConfig.getString(key))
            }
            // Parts are joined in this order: client-chosen groups, server groups, handled client
            // tests, then every Firebase "flab_experiment_" value. Null or blank parts are
            // dropped, so no empty entries or doubled commas appear. With nothing set, the result
            // is "".
            return (listOf(expFromClient, testGroups, clientTestGroups.toString()) + firebaseValues)
                .filter { !it.isNullOrBlank() }
                .joinToString(",")
        }

    /**
     * @param experimentId desired experiment id
     * @param groupId      desired group id
     *
     * Adds new test group to SharedPreferences for logging
     */
    @JvmStatic
    fun addRunningExperiment(experimentId: String, groupId: String) {
        // Blank ids would store a bare "_" fragment in the list, so they are rejected with an
        // exception.
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        }
        val experimentGroup = experimentId + "_" + groupId
        val sharedPrefs = FlipboardManager.getInstance().sharedPrefs
        val experiments = sharedPrefs.getString("experiments_from_client", null)
        val updatedExperiments = if (!experiments.isNullOrBlank()) {
            // If the stored list already holds this entry, it is not appended again, so
            // repeated calls keep one copy.
            if (!experiments.split(',').contains(experimentGroup)) {
                "$experiments,$experimentGroup"
            } else {
                experiments
            }
        } else {
            experimentGroup
        }
        FlipboardManager.getInstance().sharedPrefs.edit {
            putString("experiments_from_client", updatedExperiments)
        }
    }

    /**
     * sets test groups received from API calls
     *
     * @param testGroupsFromAPI dictionary of running tests
     */
    @JvmStatic
    fun setServerExperiments(testGroupsFromAPI: Map<String, Any?>?) {
        // A null map leaves both the stored server JSON and the parsed groups unchanged.
        if (testGroupsFromAPI != null) {
            FlipboardManager.getInstance().sharedPrefs.edit {
                putString("experiments_from_server", JsonParser.toJson(testGroupsFromAPI))
            }
            parseClientExperiments(testGroupsFromAPI)
        }
    }

    /**
     *
     * @param testGroups server responded test bucket
     *
     * This method will used by A/B testing manager for enabling/disabling case
     */
    @Synchronized
    fun parseClientExperiments(testGroups: Map<String, Any?>) {
        var experimentKey: String
        var group: String?
        var isClientTest: Boolean
        val stringBuilder = StringBuilder()
        // Rebuilt on every parse, so client tests missing from the latest response drop out of the
        // logged groups.
        clientTestGroups = StringBuilder()
        for (key in testGroups.keys) {
            val result = IdUtil.getMap(testGroups, key)
            experimentKey = key
            isClientTest = IdUtil.getBoolean(result, "client_test", false)
            group = IdUtil.getString(result, "group")
            // Entries with a missing or blank group are skipped entirely.
            if (group != null && group.isNotBlank()) {
                // for e.g. "use_bottom_nav_ui": true check those test cases are only handled locally
                // here. For other use cases just add the test group
                // that we need to handle in this block.
                val hasClientTestHandled = if (isClientTest && experimentKey == "246") {
                    when(group) {
                        "1" -> {
                            ExperimentOverrides.useBottomNavUi = false
                            true
                        }
                        "2" -> {
                            ExperimentOverrides.useBottomNavUi = false
                            true
                        }
                        "3" -> {
                            ExperimentOverrides.useBottomNavUi = true
                            true
                        }
                        else -> {
                            ExperimentOverrides.useBottomNavUi = false
                            false
                        }
                    }
                } else {
                    false
                }
                // Client tests never go into testGroups. They reach clientTestGroups only when
                // handled above.
                if (isClientTest) {
                    if (hasClientTestHandled) {
                        if (clientTestGroups.isNotEmpty()) {
                            clientTestGroups.append(',')
                        }
                        clientTestGroups.append(experimentKey)
                        clientTestGroups.append('_')
                        clientTestGroups.append(group)
                    }
                    continue
                }
                // Builds comma-joined "key_group" pairs. For example, key "244" with group "1" and
                // key "383" with group "2" give "244_1,383_2".
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(",")
                }
                stringBuilder.append(experimentKey)
                stringBuilder.append("_")
                stringBuilder.append(group)
            }
        }
        // An empty result keeps the previous testGroups instead of clearing it.
        if (stringBuilder.isNotEmpty()) {
            this.testGroups = stringBuilder.toString()
        }
    }
}
