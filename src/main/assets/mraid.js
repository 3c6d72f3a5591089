// MRAID bridge for ad creatives: the `mraid` object creatives call. Calls to the app go out as
// "mraid://<command>?url=..." navigations; the app calls back the _-prefixed functions.
(function () {
    var state = 'loading';
    var supports = [];
    var listeners = {};
    var ready = false;

    function fire(event, args) {
        var list = listeners[event] || [];
        for (var i = 0; i < list.length; i++) {
            try { list[i].apply(null, args || []); } catch (e) { }
        }
    }

    function call(command, url) {
        window.location.href = 'mraid://' + command + (url ? '?url=' + encodeURIComponent(url) : '');
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return 'inline'; },
        isViewable: function () { return state !== 'loading' && state !== 'hidden'; },
        supports: function (feature) { return supports.indexOf(feature) >= 0; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
            if (event === 'ready' && ready) { listener(); }
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            var index = list.indexOf(listener);
            if (index >= 0) { list.splice(index, 1); }
        },
        open: function (url) { call('open', url); },
        expand: function () { call('expand'); },
        close: function () { call('close'); },
        playVideo: function (url) { call('playVideo', url); },
        useCustomClose: function () { },
        _setSupports: function (features) { supports = features || []; },
        _setState: function (newState) {
            if (state !== newState) { state = newState; fire('stateChange', [state]); }
        },
        _fireReady: function () { ready = true; fire('ready'); }
    };
})();
