package com.dravolin.importer

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
