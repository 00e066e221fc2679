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
    },

    /**
     * Shows a note at the bottom. Tapping it does its action (when not empty) on Java; timer:
     * seconds before it closes by itself, 0 = it stays until tapped.
     */
    openInternalNotification: function (note, action, analytics, timer, iconType) {
        var box = document.getElementById('note');
        document.getElementById('note-text').textContent = note;
        document.getElementById('note-icon').src = iconType;
        box.onclick = function () {
            box.className = 'hidden';
            util.generalClickTrack(analytics);
            if (action !== '') {
                util.doAction(action);
            }
        };
        box.className = '';
        var seconds = parseInt(timer, 10);
        if (seconds > 0) {
            setTimeout(function () { box.className = 'hidden'; }, seconds * 1000);
        }
    }
};
