// The mraid object of the library's MRAID interstitials: each call reaches MRAIDInterstitial
// through the mraidBridge interface.
(function () {
    var state = 'loading';
    var listeners = {};

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args || []);
        }
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        isViewable: function () { return state === 'default'; },
        getPlacementType: function () { return 'interstitial'; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            var i = list.indexOf(listener);
            if (i >= 0) { list.splice(i, 1); }
        },
        useCustomClose: function () {},
        close: function () {
            state = 'hidden';
            fire('stateChange', [state]);
            mraidBridge.close();
        },
        open: function (url) { mraidBridge.open(url); },
        supports: function (feature) { return mraidBridge.supports(feature); },
        createCalendarEvent: function (event) { mraidBridge.nativeFeature('calendar', JSON.stringify(event)); },
        playVideo: function (url) { mraidBridge.nativeFeature('inlineVideo', url); },
        storePicture: function (url) { mraidBridge.nativeFeature('storePicture', url); },
        // With custom loading callbacks, the creative says itself whether it has an ad
        loaded: function () { mraidBridge.loaded(); },
        noAd: function () { mraidBridge.noAd(); }
    };

    window.addEventListener('load', function () {
        state = 'default';
        fire('ready');
        fire('stateChange', [state]);
    });
})();
