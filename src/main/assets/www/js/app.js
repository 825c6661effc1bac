// The login page's script. The app's content security policy allows no inline script and no form
// submission, so the button sends the login with fetch.
var pending = {};
var nextId = 0;

function show(text) { document.getElementById('message').textContent = text; }

// The page's half of the bridge: each call carries a new id, and the app answers with a
// 'gartaro:native' event whose detail holds the same id with a value or an error.
function device(name, payload) {
  return new Promise(function (resolve, reject) {
    var id = 'call-' + (++nextId);
    pending[id] = { resolve: resolve, reject: reject };
    window.GartaroAndroid.call(id, name, JSON.stringify(payload || {}));
  });
}

window.addEventListener('gartaro:native', function (event) {
  var call = pending[event.detail.id];
  if (!call) return;
  delete pending[event.detail.id];
  if (event.detail.error) call.reject(new Error(event.detail.error));
  else call.resolve(event.detail.value);
});

// The back key on the login route asks the app to close.
window.addEventListener('gartaro:back', function () {
  if (location.hash === '#/login') device('closeLogin').catch(function (error) { show(error.message); });
});

document.getElementById('login').addEventListener('click', function () {
  fetch('/saas-api/v1/auth/login', {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({
      account: document.getElementById('account').value,
      password: document.getElementById('password').value
    })
  }).then(function (response) { return response.json(); })
    .then(function (body) { show(body.message); })
    .catch(function () { show('登录请求失败，请检查网络'); });
});
