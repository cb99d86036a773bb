package com.belnetra.all

/**
 * Bridge JS: monta a ponte window.FShell em TODA página. Se houver atualização
 * pendente e a página não chamar FShell.ready() em 20s, pede o rollback e recarrega.
 *
 * Métodos expostos ao web:
 *   FShell.checkUpdate(), applyUpdate() (recarrega se ok), shellUpdate(), progress()
 *   FShell.captureFrame(opts) → limite de 8s
 *   FShell.setOrientation(mode), projectFullscreen(on), projectLandscape(on)
 *   FShell.info(), browserCmd(action,args), openExternal(url)
 *   FShell.ready()              — confirma o boot saudável
 */
object Bridge {
    const val SCRIPT = """
(function () {
  if (window.FShell || !window.FShellNative) return;
  var cbs = {}, n = 0, pronto = false;
  FShellNative.onmessage = function (e) {
    var m = JSON.parse(e.data);
    var f = cbs[m.id];
    delete cbs[m.id];
    if (f) f(m.result);
  };
  function chamar(metodo, arg, limite) {
    return new Promise(function (res) {
      var id = ++n;
      cbs[id] = res;
      // Se o cliente nunca responder, resolve com erro em vez de ficar pendente para sempre
      setTimeout(function () {
        if (cbs[id]) { delete cbs[id]; res({ ok: false, error: 'tempo esgotado' }); }
      }, limite || 60000);
      FShellNative.postMessage(JSON.stringify({ id: id, method: metodo, arg: arg || {} }));
    });
  }
  window.FShell = {
    platform: 'android',
    info: function () { return chamar('info'); },
    checkUpdate: function () { return chamar('check'); },
    applyUpdate: function () {
      return chamar('apply', {}, 240000).then(function (r) { if (r && r.ok) location.reload(); return r; });
    },
    shellUpdate: function () { return chamar('shellupdate', {}, 240000); },
    progress: function () { return chamar('progress'); },
    browserCmd: function (acao, args) { var a = args || {}; a.action = acao; return chamar('browser', a); },
    captureFrame: function (a) { return chamar('capture', a || {}, 8000); },
    setOrientation: function (modo) { return chamar('orientation', { mode: modo }); },
    projectFullscreen: function (on) { return chamar('projectfs', { on: !!on }); },
    projectLandscape: function (on) { return chamar('projectland', { on: !!on }); },
    openExternal: function (url) { return chamar('open', { url: url }); },
    ready: function () { pronto = true; return chamar('ready'); }
  };
  chamar('pending').then(function (r) {
    if (r && r.pending) {
      setTimeout(function () {
        if (!pronto) chamar('rollback').then(function () { location.reload(); });
      }, 20000);
    }
  });
})();
"""
}
