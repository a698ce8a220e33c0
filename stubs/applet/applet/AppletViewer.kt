// Stand-in for the browser's applet viewer, which is not part of this project: it does the host's
// part of the applet start. It creates the client, hands it an applet stub with the page's
// parameters and code base, puts it in a window and calls init() and start(), as a browser would.
//
// Usage: AppletViewer CODEBASE [name=value ...], e.g.
//   AppletViewer http://www.game.example/ worldid=1 modewhat=0 modewhere=2 lowmem=0 members=0 lang=0 game=0
package applet

import client.boot.Client
import client.boot.GameShell
import java.applet.AppletContext
import java.applet.AppletStub
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URL
import kotlin.system.exitProcess

object AppletViewer {

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isEmpty()) {
            System.err.println("Usage: AppletViewer CODEBASE [name=value ...]")
            exitProcess(1)
        }
        val codeBase = URL(args[0])
        val parameters = args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val client = Client()
        client.setStub(object : AppletStub {
            override fun isActive() = true
            override fun getDocumentBase() = codeBase
            override fun getCodeBase() = codeBase
            override fun getParameter(name: String?) = parameters[name]
            // Unlike a browser or the JDK appletviewer, this stub gives no applet context (null)
            // and ignores resize requests.
            override fun getAppletContext(): AppletContext? = null
            override fun appletResize(width: Int, height: Int) {}
        })
        val frame = Frame("Applet")
        frame.layout = BorderLayout()
        frame.add(client, BorderLayout.CENTER)
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) = exitProcess(0)
        })
        frame.isVisible = true
        client.init()
        if (GameShell.signLinkInstance == null) {
            System.err.println("The client refused to start from " + codeBase.host)
            exitProcess(1)
        }
        frame.pack()
        client.start()
    }
}
