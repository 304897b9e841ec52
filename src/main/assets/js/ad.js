// Injected on each page (TabsContainer.jsAd): hides common ad blocks; in mark-ad mode a tapped
// block is hidden.
(function () {
  if (document.getElementById('fb_ad')) return;
  var s = document.createElement('style');
  s.id = 'fb_ad';
  s.innerHTML = 'ins.adsbygoogle,iframe[src*="doubleclick"],[id^="google_ads"],[class*="ad-banner"],[class*="adsbox"]{display:none!important}';
  (document.head || document.documentElement).appendChild(s);
  document.addEventListener('click', function (e) {
    if (window.fbrowser && window.fbrowser.isInMarkAdMode()) {
      e.preventDefault();
      e.target.style.display = 'none';
    }
  }, true);
})();
