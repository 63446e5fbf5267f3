// Hands a tapped marker of MapDocument's page to the app, which offers route and navigation.
window.ortaNavigateTarget = function (kind, id) {
  if (window.OrtaApp) window.OrtaApp.navigate(String(kind), String(id));
};
