/*
 * Stand-in for the aculix core library's base classes (not served by any registry here): the
 * app's screens extend these, and they add nothing to AppCompat's activity and AndroidX's fragment.
 */
package aculix.core.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class BaseActivity : AppCompatActivity()

open class BaseFragment : Fragment()
