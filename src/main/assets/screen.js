// Shared by the screens: dark mode, query parameters and small helpers.
if (darkModeFlag == 1) document.body.className = 'dark';
function q(n) {
  var r = [], a = location.search.substring(1).split('&');
  for (var i = 0; i < a.length; i++) {
    var kv = a[i].split('=');
    if (kv[0] == n && kv.length > 1) r.push(decodeURIComponent(kv[1]));
  }
  return r;
}
function $(id) { return document.getElementById(id); }
function pad(n) { return (n < 10 ? '0' : '') + n; }
