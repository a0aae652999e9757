// Stand-in for the AdMob SDK, which no registry here serves: only the name that the app passes
// to AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
