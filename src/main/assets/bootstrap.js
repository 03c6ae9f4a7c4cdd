// Installed by MainActivity.loadShell as a document-start script, after window.__DSTRONG_SNAPSHOT__
// (the stored values): the native backend that MainActivityTask swaps into Store._backend.
(function () {
  var values = window.__DSTRONG_SNAPSHOT__ || {};
  var N = window.DispxNative;
  window.__DSTRONG_NATIVE_BACKEND__ = {
    read: function (key) {
      return Object.prototype.hasOwnProperty.call(values, key) ? values[key] : null;
    },
    write: function (key, value) {
      value = String(value);
      if (!N || !N.storeWrite(key, value)) return false;
      values[key] = value;
      return true;
    },
    remove: function (key) {
      delete values[key];
      if (N) N.storeRemove(key);
    },
    keys: function () {
      return Object.keys(values);
    }
  };
})();
