/*
 * The main screen wires its three buttons to ActionClickListener actions 0, 1 and 2, and registers
 * the mirror, multicast-lock and drag-drop plugins with the engine.
 */
package com.mucast.mucast_client

import android.os.Bundle
import android.widget.Button

import app.listeners.ActionClickListener
import app.mirror.MirrorPlugin
import app.ui.DragDropHost

import discovery.MulticastLockPlugin

/** 主界面：三个操作按钮，并把应用的插件挂到 Flutter 引擎上。 */
class MainActivity : E0.d_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! throws a NullPointerException at once if the layout lacks the id.
        findViewById<Button>(R.id.guide_button)!!.setOnClickListener(ActionClickListener(this, 0))
        findViewById<Button>(R.id.copy_link_button)!!.setOnClickListener(ActionClickListener(this, 1))
        findViewById<Button>(R.id.quit_button)!!.setOnClickListener(ActionClickListener(this, 2))
        addPlugin(MirrorPlugin())
        addPlugin(MulticastLockPlugin())
        addPlugin(DragDropHost())
    }
}
