// Stand-in for the deobfuscator's annotation library, which no registry here serves: the three
// annotations the client's files carry to name each class, member and argument's original id.
// They are kept in the class files and do nothing else.
package org.openrs2.deob.annotation

@Retention(AnnotationRetention.BINARY)
annotation class OriginalClass(val value: String)

@Retention(AnnotationRetention.BINARY)
annotation class OriginalMember(val owner: String, val name: String, val descriptor: String)

@Retention(AnnotationRetention.BINARY)
annotation class OriginalArg(val value: Int)
