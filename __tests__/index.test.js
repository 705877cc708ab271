import React from 'react';
import {AppRegistry, Button, DeviceEventEmitter, NativeModules, PermissionsAndroid, Text} from 'react-native';
import renderer, {act} from 'react-test-renderer';

// The native module can't run in node: this stand-in keeps the running state and the count.
let running = false;
NativeModules.StepCounter = {
  getSteps: jest.fn(async () => 4),
  isRunning: jest.fn(async () => running),
  start: jest.fn(async () => ((running = true), 0)),
  stop: jest.fn(async () => ((running = false), 2)),
  addListener: jest.fn(),
  removeListeners: jest.fn(),
};

test('"cyvanor" shows the live count and starts and stops counting', async () => {
  const register = jest.spyOn(AppRegistry, 'registerComponent');
  const ask = jest.spyOn(PermissionsAndroid, 'request').mockResolvedValue('granted');
  require('../index');
  expect(register).toHaveBeenCalledWith('cyvanor', expect.any(Function));
  const StepTracker = register.mock.calls[0][1]();

  let tree;
  await act(async () => (tree = renderer.create(<StepTracker />)));
  const count = () => tree.root.findAllByType(Text)[0].props.children;
  const button = () => tree.root.findByType(Button);
  expect(count()).toBe(4);

  await act(() => button().props.onPress());
  expect(ask).toHaveBeenCalledWith('android.permission.ACTIVITY_RECOGNITION');
  expect(NativeModules.StepCounter.start).toHaveBeenCalled();
  expect(count()).toBe(0);

  act(() => DeviceEventEmitter.emit('StepCounterUpdate', {steps: 1}));
  expect(count()).toBe(1);

  expect(button().props.title).toBe('Stop');
  await act(() => button().props.onPress());
  expect(NativeModules.StepCounter.stop).toHaveBeenCalled();
  expect(count()).toBe(2);
});
