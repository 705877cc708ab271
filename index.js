/**
 * The JS root "cyvanor" that MainActivity opens: the live step count, and one button that starts
 * or stops counting through the native StepCounter module.
 */
import React, {useEffect, useState} from 'react';
import {AppRegistry, Button, NativeEventEmitter, NativeModules, PermissionsAndroid, Text, View} from 'react-native';

const {StepCounter} = NativeModules;

function StepTracker() {
  const [steps, setSteps] = useState(0);
  const [running, setRunning] = useState(false);

  useEffect(() => {
    StepCounter.getSteps().then(setSteps);
    StepCounter.isRunning().then(setRunning);
    const subscription = new NativeEventEmitter(StepCounter).addListener('StepCounterUpdate', ({steps}) =>
      setSteps(steps),
    );
    return () => subscription.remove();
  }, []);

  const toggle = async () => {
    if (await StepCounter.isRunning()) {
      setSteps(await StepCounter.stop());
      setRunning(false);
    } else {
      // The step detector needs this permission from Android 10 on.
      await PermissionsAndroid.request(PermissionsAndroid.PERMISSIONS.ACTIVITY_RECOGNITION);
      setSteps(await StepCounter.start());
      setRunning(true);
    }
  };

  return (
    <View style={{flex: 1, alignItems: 'center', justifyContent: 'center'}}>
      <Text style={{fontSize: 48}}>{steps}</Text>
      <Button title={running ? 'Stop' : 'Start'} onPress={toggle} />
    </View>
  );
}

AppRegistry.registerComponent('cyvanor', () => StepTracker);
