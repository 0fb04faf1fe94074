window.MidaRex = {
  createAdGroup: function (ads) {
    return {
      ads: ads,
      size: function () { return ads.length; },
      get: function (i) { return ads[i]; },
      tap: function (i) { window.location.href = ads[i].tapUrl; }
    };
  }
};
