// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
// A successful log-in's result; the stand-in never makes one.
package com.facebook.login;

public class LoginResult {
}
