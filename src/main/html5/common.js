/*
 * Shared by every page of the bundle. The Java side adds the bridge object "android"
 * (CommonJavascriptInterface: showDialog(msg), doActionOnAndroid(action, paramsJson,
 * showDialogIfNeedUpdate)) and calls util.setLanguage and util.setUserSessionId once a page
 * has loaded.
 */
var util = {
    language: 'en',
    userSessionId: null,

    setLanguage: function (language) {
        util.language = language;
        document.documentElement.lang = language;
    },

    setUserSessionId: function (userSessionId) {
        util.userSessionId = userSessionId;
    },

    /**
     * Asks Java to do an action of this page. params: an object of strings, or nothing. An
     * action this version of the app does not know shows the "outdated version" dialog.
     */
    doAction: function (action, params) {
        if (window.android) {
            window.android.doActionOnAndroid(action, params ? JSON.stringify(params) : '', true);
        }
    },

    generalClickTrack: function (objName) {
        if (window.android) {
            window.android.doActionOnAndroid('generalClickTrack', JSON.stringify({objName: objName}), false);
        }
    },

    iconClickTrack: function (name) {
        if (window.android) {
            window.android.doActionOnAndroid('iconClickTrack', JSON.stringify({name: name}), false);
        }
    },

    showDialog: function (message) {
        if (window.android) {
            window.android.showDialog(message);
        }
    }
};
