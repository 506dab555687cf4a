package com.dalnovan.sgstockalert;

public class AlertDialogManager {
}
