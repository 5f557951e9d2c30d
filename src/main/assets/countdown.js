// The Ready countdown of screen2.html and screen3.html: 600 s from stmsec.
var st = parseInt(q('stmsec')[0], 10) || Math.floor(Date.now() / 1000);
var iv = parseInt(q('interval')[0], 10) || 500;
function tick() {
  var r = 600 - (Date.now() / 1000 - st);
  if (r < 0) r = 0;
  if (r > 600) r = 600;
  var s = Math.ceil(r);
  $('t').textContent = pad(Math.floor(s / 60)) + ':' + pad(s % 60);
  $('b').style.width = (r / 6) + '%';
}
tick();
setInterval(tick, iv);
