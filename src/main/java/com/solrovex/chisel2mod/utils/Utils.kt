package com.solrovex.chisel2mod.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solrovex.chisel2mod.R
import com.solrovex.chisel2mod.db.AppDatabase

// The database that TabActivity opens, shared with the adapters. Its JVM getter is renamed so that
// it does not clash with getDb().
@get:JvmName("currentDb")
var db: AppDatabase? = null

fun getDb(): AppDatabase? = db

fun replaceFragment(activity: AppCompatActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .replace(R.id.container, fragment)
        .commit()
}
