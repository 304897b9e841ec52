// Injected on each page (TabsContainer.jsFun): tells the browser (window.fbrowser) about the
// page's media, forms, readable text and selection, and defines the calls the browser makes.
(function () {
  var fb = window.fbrowser;
  if (!fb || window.__fbFun) return;
  window.__fbFun = true;
  var TKK = '448487.932609646';
  var each = function (list, fn) { Array.prototype.forEach.call(list, fn); };

  window.applyToDesktopMode = function (on) {
    var m = document.querySelector('meta[name=viewport]');
    if (!m) {
      m = document.createElement('meta');
      m.name = 'viewport';
      (document.head || document.documentElement).appendChild(m);
    }
    m.content = on ? 'width=1024' : 'width=device-width, initial-scale=1';
  };

  window.pauseAudio = function () {
    each(document.querySelectorAll('audio,video'), function (a) { a.pause(); });
  };

  document.addEventListener('selectionchange', function () {
    fb.onSelectTextChange(String(window.getSelection()), TKK);
  });

  function watch(el) {
    if (el.__fb) return;
    el.__fb = true;
    var video = el.tagName === 'VIDEO';
    if (video) fb.notifyHasVideoTag(); else fb.notifyHasAudioTag();
    el.addEventListener('loadedmetadata', function () {
      var d = Math.round(el.duration || 0);
      if (video) fb.notifyVideoLoad(el.currentSrc || el.src, d); else fb.notifyAudioLoad(el.currentSrc || el.src, d);
    });
    el.addEventListener('play', function () {
      var d = Math.round(el.duration || 0), t = Math.round(el.currentTime);
      if (video) fb.notifyVideoPlayed(el.src || el.currentSrc, d, t, Math.round(el.volume * 100), el.currentSrc);
      else fb.notifyAudioPlayed(el.currentSrc || el.src, d, t);
    });
    if (video) {
      el.addEventListener('pause', function () { fb.notifyVideoPaused(); });
      el.addEventListener('ended', function () { fb.notifyVideoTimeUpdate(Math.round(el.currentTime), Math.round(el.duration || 0)); });
    }
  }

  function forms() {
    var saved = fb.loadFormData(location.host);
    var data = saved ? JSON.parse(saved) : {};
    each(document.forms, function (f) {
      if (f.__fb) return;
      f.__fb = true;
      each(f.elements, function (e) { if (e.name && data[e.name] != null && !e.value) e.value = data[e.name]; });
      f.addEventListener('submit', function () {
        if (!fb.autoSavePasswd()) return;
        var d = {};
        each(f.elements, function (e) {
          if (e.name && e.value && /^(text|email|password|tel|number)$/.test(e.type)) d[e.name] = e.value;
        });
        fb.onSubmitData(location.host, JSON.stringify(d));
      });
    });
  }

  function link(re) {
    var a = Array.prototype.filter.call(document.links, function (l) { return re.test(l.textContent); })[0];
    return a ? a.href : '';
  }

  // A page with a long text and a link to the next chapter can be read in read mode.
  function readMode() {
    var parents = [], lengths = [], best = -1;
    each(document.querySelectorAll('p'), function (p) {
      var i = parents.indexOf(p.parentNode);
      if (i < 0) { i = parents.length; parents.push(p.parentNode); lengths.push(0); }
      lengths[i] += p.textContent.length;
      if (best < 0 || lengths[i] > lengths[best]) best = i;
    });
    var next = link(/下一[章页]|next/i);
    if (best >= 0 && lengths[best] > 300 && next) {
      fb.recordReadModeData(document.title, location.href, parents[best].innerHTML, link(/目录|contents|index/i), next);
      fb.setReadModeStatus(true);
    } else {
      fb.noReadModeData();
      fb.setReadModeStatus(false);
    }
  }

  function scan() {
    each(document.querySelectorAll('video,audio'), watch);
    forms();
    readMode();
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', function () { fb.onDOMContentLoaded(); scan(); });
  } else scan();
  window.addEventListener('load', function () { fb.onPageLoaded(); scan(); });
})();
