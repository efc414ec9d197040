// Stand-in for the app runtime's base class of a plug-in module, which no registry serves: the
// runtime creates the module class named in the plug-in registration. Nothing of it is used.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
