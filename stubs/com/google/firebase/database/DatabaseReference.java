// Stand-in for Firebase's DatabaseReference, which no registry here serves. The settings screen
// only declares a field of this type and never calls it, so the class is empty.
package com.google.firebase.database;

public class DatabaseReference {
}
